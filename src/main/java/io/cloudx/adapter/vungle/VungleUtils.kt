package io.cloudx.adapter.vungle

import android.os.Bundle

import com.vungle.ads.BaseAd
import com.vungle.ads.VungleError

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError

internal fun getVunglePlacementId(serverExtras: Bundle): String? = serverExtras.getString("placement_id")

/** The ad's creative id as load extras; null when Vungle names none. */
internal fun vungleCreativeIdExtras(baseAd: BaseAd): Bundle? =
    baseAd.creativeId?.takeIf { it.isNotBlank() }?.let { Bundle(1).apply { putString("creative_id", it) } }

/** A failed asset download is named in the error's extras; other errors carry none. */
internal fun assetDownloadFailureExtras(error: VungleError): Bundle? =
    if (error.code == VungleError.ASSET_DOWNLOAD_ERROR) {
        Bundle(1).apply { putString("vungle_asset_download_failure", error.errorMessage) }
    } else {
        null
    }

/** A load failure is a no-fill, a play failure a display failure; both keep Vungle's code and text. */
internal fun VungleError.convertToCloudXError(isPlay: Boolean = false): CloudXError {
    val code = if (isPlay) CloudXErrorCode.ADAPTER_DISPLAY_FAILED else CloudXErrorCode.ADAPTER_NO_FILL
    return code.toCloudXError("[Vungle] code=${this.code}, message=$errorMessage")
}
