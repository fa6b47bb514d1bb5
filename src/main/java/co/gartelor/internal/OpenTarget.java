/*
 * Lists the three places content can open, each with its lowercase wire name.
 */
package co.gartelor.internal;

public enum OpenTarget {
    APP("app"),
    WEBVIEW("webview"),
    BROWSER("browser");

    OpenTarget(String wireName) {
        this.wireName = wireName;
    }

    public final String wireName;
}
