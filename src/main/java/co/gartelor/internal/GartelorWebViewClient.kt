package co.gartelor.internal

import android.graphics.Bitmap
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import co.gartelor.sdk.api.GartelorInAppScreenResult
import co.gartelor.sdk.api.debug
import co.gartelor.sdk.api.error

/**
 * WebViewClient for the in-app screen dialog that:
 *  - Marks host.shown=true once a page finishes loading
 *  - Hands main-frame URLs the host does not allow to [InAppScreenDialog.openExternalUrl] and consumes the load
 *  - Shows an error for fatal main-frame load errors and dismisses the dialog with a failure
 *    when the WebView renderer is gone
 *
 * A main-frame error is fatal when no page has started yet, or when it is reported for the
 * current URL and the load was not aborted (ERR_ABORTED).
 */
internal class GartelorWebViewClient(private val host: InAppScreenDialog) : WebViewClient() {

    /**
     * Seeded from host.url, so an error before any onPageStarted is compared against that URL.
     */
    private var currentUrl: String? = host.url

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        currentUrl = url
    }

    override fun onPageFinished(view: WebView, url: String) {
        host.shown = true
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        // Subframe navigations are never intercepted.
        if (!request.isForMainFrame) return false
        val requestUrl = request.url.toString()
        // Returning true cancels the WebView load once the URL is handed to openExternalUrl.
        return if (!host.cookieSource.isAllowedUrl(requestUrl)) {
            host.openExternalUrl(requestUrl)
            true
        } else {
            false
        }
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        if (!request.isForMainFrame) return
        val failedUrl = request.url.toString()
        val description = error.description?.toString()
        // Fatal when currentUrl is null, or when failedUrl equals it and the description lacks
        // ERR_ABORTED; errors for other URLs are only logged.
        val current = currentUrl
        val isFatal = !(current != null &&
                (failedUrl != current || description?.contains("ERR_ABORTED", ignoreCase = true) == true))
        host.logger.debug("Gartelor.WebView",
            "${host.screen} main-frame error (code=${error.errorCode}, fatal=$isFatal, " +
                    "description=$description, url=$failedUrl, current=$currentUrl)"
        )
        if (isFatal) {
            host.runOnMainThread(WebViewErrorLambda(host, description))
        }
    }

    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
        val didCrash = detail.didCrash()
        host.logger.error("Gartelor.WebView",
            "${host.screen} render process gone (crashed=$didCrash)"
        )
        // WebViews are destroyed before dismissing, because the lost renderer leaves them
        // unusable.
        host.destroyWebViews()
        host.dismissWithResult(
            GartelorInAppScreenResult.Failed(
                if (didCrash) "WebView render process crashed"
                else "WebView render process was killed to reclaim memory"
            )
        )
        // Returning true tells Android the loss was handled; false would terminate the app
        // process.
        return true
    }
}
