package co.gartelor.internal;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Client for popup WebViews: hands any URL the popup wants to load to the host instead of loading it, then destroys
 * the popup.
 */
public final class BridgeWebViewClient extends WebViewClient {
  public final InAppScreenDialog host;

  public final WebView webView;

  public BridgeWebViewClient(final InAppScreenDialog host, final WebView webView) {
    this.host = host;
    this.webView = webView;
  }

  @Override
  public final boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
    InAppScreenDialog host = this.host;
    String string = request.getUrl().toString();
    host.openExternalUrl(string);
    WebView webView = this.webView;
    // remove is true only for the first caller, so this and the delayed destroyWindow never both
    // destroy the popup.
    if (host.webViews.remove(webView)) {
      webView.stopLoading();
      webView.destroy();
    }

    // true stops the popup from loading the URL itself.
    return true;
  }
}
