/*
 * Deferred callback that dismisses the in-app screen dialog with the result captured when it was
 * built.
 */
package co.gartelor.internal

internal class ResultDispatch(private val owner: co.gartelor.internal.InAppScreenDialog, private val result: co.gartelor.sdk.api.GartelorInAppScreenResult) : (() -> kotlin.Unit) {
    override fun invoke() {
        owner.dismissWithResult(result)
    }

}
