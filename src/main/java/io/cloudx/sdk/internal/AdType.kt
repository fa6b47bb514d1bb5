package io.cloudx.sdk.internal

import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.adapter.CloudXAdViewSize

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

/** The slot size of a banner or MREC; other types take the standard banner size. */
internal fun AdType.size(): CloudXAdViewSize = if (this == AdType.Mrec) CloudXAdViewSize.mrec else CloudXAdViewSize.standard

/** The format name of the v2 wire ("banner", "app_open", …). */
internal fun AdType.toV2Format(): String = code.lowercase()

internal fun AdType.toCloudXAdFormat(): CloudXAdFormat = CloudXAdFormat.valueOf(code)

internal fun CloudXAdFormat.toAdTypeOrNull(): AdType? = AdType.entries.firstOrNull { it.code == name }
