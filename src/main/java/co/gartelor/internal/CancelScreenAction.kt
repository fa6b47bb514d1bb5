/*
 * No-argument callback that closes an in-app screen dialog, reporting the result as Cancelled.
 */
package co.gartelor.internal

import co.gartelor.sdk.api.GartelorInAppScreenResult

internal class CancelScreenAction(private val callback: InAppScreenDialog) : () -> Unit {
    override fun invoke() {
        callback.dismissWithResult(GartelorInAppScreenResult.Cancelled)
    }
}
