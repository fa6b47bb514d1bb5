package io.cloudx.sdk.internal.ads.fullscreen

import android.app.Activity
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode

/** Tells an ad the network dropped before it showed from other show failures. */
internal object DeadAdClassifier {
    /**
     * The network no longer has the ad: it reports it expired or not ready. An expiry past a
     * deadline the SDK enforces is the SDK's own, not a dropped ad.
     */
    fun isDeadAdError(error: CloudXError, pastEnforcedDeadline: Boolean): Boolean = when (error.code) {
        CloudXErrorCode.ADAPTER_AD_EXPIRED -> !pastEnforcedDeadline
        CloudXErrorCode.ADAPTER_AD_NOT_READY -> true
        else -> false
    }

    /** The host could show the ad, so a failure is the network's. */
    fun networkCanBeBlamed(activity: Activity, appInForeground: Boolean): Boolean =
        appInForeground && !activity.isFinishing && !activity.isDestroyed

    /** The SDK's renderer failed to draw the ad. */
    fun isRendererFailure(error: CloudXError): Boolean =
        error.code == CloudXErrorCode.ADAPTER_WEBVIEW_ERROR || error.code == CloudXErrorCode.ADAPTER_DISPLAY_FAILED
}
