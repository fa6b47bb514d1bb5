package co.gartelor.internal;

import android.os.Message;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Accepts user-initiated `window.open` requests by creating a popup WebView whose client hands its URL to the host.
 * The popup is destroyed after ten seconds at the latest.
 */
public final class PopupChromeClient extends WebChromeClient {
  public final InAppScreenDialog host;

  public PopupChromeClient(final InAppScreenDialog host) {
    this.host = host;
  }

  public static final void destroyWindow(final InAppScreenDialog host, final WebView popup) {
    // Already removed means BridgeWebViewClient destroyed it first; destroying twice is avoided.
    if (!host.webViews.remove(popup)) {
      return;
    }

    popup.stopLoading();
    popup.destroy();
  }

  @Override
  public final boolean onCreateWindow(final WebView view, final boolean isDialog, final boolean isUserGesture,
      final Message resultMsg) {
    // Popups without a user gesture are refused; false tells WebView no window was created.
    if (!isUserGesture) {
      return false;
    } else {
      final WebView popup = new WebView(view.getContext());
      // Tracked in host.webViews so whichever of the timer or the client runs first destroys it.
      host.webViews.add(popup);
      popup.setWebViewClient(new BridgeWebViewClient(host, popup));
      // 10000 ms = ten seconds, the upper bound on the popup's life.
      host.mainHandler.postDelayed(() -> destroyWindow(host, popup), 10000L);
      WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
      // The transport must hold the popup before sendToTarget, or WebView has no window to load
      // into.
      transport.setWebView(popup);
      resultMsg.sendToTarget();
      return true;
    }
  }
}
