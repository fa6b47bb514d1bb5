package io.cloudx.adapter.vungle

import android.os.Bundle

import com.vungle.ads.BaseAd
import com.vungle.ads.VungleError

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError

internal fun getVunglePlacementId(serverExtras: Bundle): String? = serverExtras.getString("placement_id")

/** The ad's creative id as load extras; empty when Vungle names none. */
internal fun vungleCreativeIdExtras(baseAd: BaseAd): Bundle =
    baseAd.creativeId?.takeIf { it.isNotBlank() }?.let { Bundle(1).apply { putString("creative_id", it) } } ?: Bundle.EMPTY

/** A load failure is a no-fill, a play failure a display failure; both keep Vungle's code and text. */
internal fun VungleError.convertToCloudXError(isPlay: Boolean = false): CloudXError {
    val code = if (isPlay) CloudXErrorCode.ADAPTER_DISPLAY_FAILED else CloudXErrorCode.ADAPTER_NO_FILL
    return code.toCloudXError("[Vungle] code=${this.code}, message=$errorMessage")
}
