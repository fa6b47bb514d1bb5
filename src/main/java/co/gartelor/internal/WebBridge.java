package co.gartelor.internal;

import android.webkit.JavascriptInterface;

/**
 * JavaScript interface exposed to the in-app WebView. These methods are invoked from the JavaScript thread by WebKit,
 * and each hands the actual work to the host.
 */
public final class WebBridge {
  public final InAppScreenDialog host;

  public WebBridge(final InAppScreenDialog host) {
    this.host = host;
  }

  /**
   * WebKit calls these off the main thread, so each one only posts its action to the main thread
   * through the host.
   */
  @JavascriptInterface
  public final void closeWindow() {
    host.runOnMainThread(new CompletedCallbackLambda(host));
  }

  @JavascriptInterface
  public final void cancelWindow() {
    host.runOnMainThread(new CancelScreenAction(host));
  }

  @JavascriptInterface
  public final void fetchNotifications() {
    host.runOnMainThread(new DismissIfNotPendingLambda(host));
  }

  @JavascriptInterface
  public final void syncLink() {
    host.runOnMainThread(ConditionalInvokeLambdaKt.startDisplay(host));
  }
}
