/*
 * Closes the given in-app screen dialog with a Failed result carrying the message, or "WebView
 * error" when the message is null.
 */
package co.gartelor.internal

import co.gartelor.sdk.api.GartelorInAppScreenResult

internal class WebViewErrorLambda(
    private val callback: InAppScreenDialog,
    private val message: String?,
) : () -> Unit {
    override fun invoke() {
        callback.dismissWithResult(GartelorInAppScreenResult.Failed(message ?: "WebView error"))
    }
}
