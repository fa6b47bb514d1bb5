package io.cloudx.sdk.internal.ads.fullscreen

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.ads.LoadedAd

/** Collects a held ad's event stream; an event whose error code is ADAPTER_AD_EXPIRED drops the ad. */
internal suspend fun FullscreenAdManager<*, *>.observeHeldAdEvents(loadedAd: LoadedAd) {
    // The cast lets every event value be passed to eventError; only ADAPTER_AD_EXPIRED codes act.
    @Suppress("UNCHECKED_CAST")
    val errorOf = eventError as (Any?) -> CloudXError?
    (loadedAd.wrapper as FullscreenAdWrapper).event.collect { e ->
        if (errorOf(e)?.code == CloudXErrorCode.ADAPTER_AD_EXPIRED) {
            onHeldAdExpired(loadedAd)
        }
    }
}
