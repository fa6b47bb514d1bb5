/*
 * Lists the two fallback modes, each paired with its lowercase wire name.
 */
package co.gartelor.internal;

public enum PackageFallbackMode {
    PACKAGE("package"),

    NO_APP_FALLBACK("no_app_fallback");

    PackageFallbackMode(String wireName) {
        this.wireName = wireName;
    }

    public final String wireName;
}
