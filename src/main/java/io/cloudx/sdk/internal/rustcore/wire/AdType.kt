package io.cloudx.sdk.internal.rustcore.wire

/** Ad type with its wire code. */
internal enum class AdType(val code: String) {
    /**
     * The string, not the constant name, is what goes on the wire.
     */
    Banner("BANNER"),
    Mrec("MREC"),
    Interstitial("INTERSTITIAL"),
    Rewarded("REWARDED"),
    AppOpen("APP_OPEN"),
    Native("NATIVE");
}
