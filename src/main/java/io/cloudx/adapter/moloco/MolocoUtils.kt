package io.cloudx.adapter.moloco

import android.os.Bundle
import com.moloco.sdk.publisher.MediationInfo
import com.moloco.sdk.publisher.MolocoAdError
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError

/**
 * These keys are looked up in Map extras, not in the Bundle.
 */
private const val KEY_IS_NATIVE_IN_AD_VIEW = "cloudx_is_native_in_ad_view"
private const val KEY_REWARD_ON_GRANT = "cloudx_reward_on_grant"

private const val KEY_METRICS_BACKLOG_MAX_ROWS = "metricsBacklogMaxRows"
private const val MAX_METRICS_BACKLOG_CAP = 100_000

/** Names CloudX as the mediation platform to Moloco, at init and for each ad. */
internal val molocoMediationInfo = MediationInfo("CloudX")

fun Bundle.getMolocoAppKey(): String? = getString("appKey")
fun Bundle.getMolocoPlacementId(): String? = getString("placement_id")

/**
 * An absent key reads as false, so only an explicit true rewards a user who never got the grant
 * callback.
 */
fun Bundle.shouldAlwaysRewardUser(): Boolean = getBoolean("shouldAlwaysRewardUser", false)

/**
 * Reads the metricsBacklogMaxRows override from a number or numeric string, capped at
 * MAX_METRICS_BACKLOG_CAP. Returns null when absent, not finite or not positive.
 */
fun Bundle.getMolocoMetricsBacklogMaxRows(): Int? {
    // Read untyped because the value may arrive as a number or as a numeric string.
    val raw = get(KEY_METRICS_BACKLOG_MAX_ROWS) ?: return null
    val n = when {
        raw is Number -> raw.toDouble().takeIf { it.isFinite() && it > 0 }
        raw is String -> raw.trim().toDoubleOrNull()?.takeIf { it.isFinite() && it > 0 }
        else -> null
    }?.let { value -> if (value > MAX_METRICS_BACKLOG_CAP) MAX_METRICS_BACKLOG_CAP else value.toInt() }
    // Values between 0 and 1 truncate to 0 and are dropped here. Examples: "42.9" gives 42, 250000
    // gives 100000, 0.5 gives null, "abc" gives null.
    return n?.takeIf { it > 0 }?.coerceAtMost(MAX_METRICS_BACKLOG_CAP)
}

// Reads the native-in-ad-view flag; absent or false => false.
internal fun Map<String, Any?>.isNativeInAdView(): Boolean = this[KEY_IS_NATIVE_IN_AD_VIEW] == true

// Reads the reward-on-grant flag ("cloudx_reward_on_grant"); absent or false => false. Mirrors isNativeInAdView().
internal fun Map<String, Any?>.rewardOnGrant(): Boolean = this[KEY_REWARD_ON_GRANT] == true

/**
 * Maps a Moloco load/show error to a CloudXError.
 * isAdPresentError = true  → error occurred while the ad was being shown
 * isAdPresentError = false → error occurred while the ad was being loaded
 */
fun MolocoAdError.toCloudXError(isAdPresentError: Boolean = false): CloudXError {
    // Error types not listed below fall to the else branch and become ADAPTER_INTERNAL_ERROR.
    val code = when (errorType) {
        MolocoAdError.ErrorType.SDK_INIT_ERROR,
        MolocoAdError.ErrorType.AD_LOAD_FAILED_SDK_NOT_INIT ->
            CloudXErrorCode.ADAPTER_NOT_INITIALIZED

        MolocoAdError.ErrorType.SDK_PERSISTENT_HTTP_REQUEST_FAILED_TO_INIT ->
            CloudXErrorCode.ADAPTER_INVALID_LOAD_STATE

        MolocoAdError.ErrorType.SDK_INVALID_CONFIGURATION ->
            CloudXErrorCode.ADAPTER_INVALID_CONFIGURATION

        MolocoAdError.ErrorType.AD_LOAD_FAILED ->
            CloudXErrorCode.ADAPTER_NO_FILL

        MolocoAdError.ErrorType.AD_LOAD_TIMEOUT_ERROR ->
            CloudXErrorCode.ADAPTER_TIMEOUT

        MolocoAdError.ErrorType.AD_LOAD_LIMIT_REACHED ->
            CloudXErrorCode.ADAPTER_AD_FREQUENCY_CAPPED

        MolocoAdError.ErrorType.AD_SHOW_ERROR,
        MolocoAdError.ErrorType.AD_SHOW_ERROR_ALREADY_DISPLAYING ->
            CloudXErrorCode.ADAPTER_DISPLAY_FAILED

        // Same error type, two mappings depending on phase:
        // During show  → ADAPTER_AD_NOT_READY
        // During load  → ADAPTER_INVALID_LOAD_STATE
        MolocoAdError.ErrorType.AD_SHOW_ERROR_NOT_LOADED ->
            if (isAdPresentError) CloudXErrorCode.ADAPTER_AD_NOT_READY
            else CloudXErrorCode.ADAPTER_INVALID_LOAD_STATE

        MolocoAdError.ErrorType.AD_BID_PARSE_ERROR ->
            CloudXErrorCode.ADAPTER_INVALID_LOAD_STATE

        MolocoAdError.ErrorType.AD_LOAD_WEBVIEW_FAILED ->
            CloudXErrorCode.ADAPTER_WEBVIEW_ERROR

        MolocoAdError.ErrorType.AD_SIGNAL_COLLECTION_FAILED ->
            CloudXErrorCode.ADAPTER_INTERNAL_ERROR

        else -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR
    }

    // The message keeps Moloco's type name, numeric code and description for logs.
    return code.toCloudXError(
        message = "[Moloco] type=${errorType.name}, code=${errorType.errorCode}, message=${description}"
    )
}

/**
 * Maps Moloco's AdCreateError (from the createAd factory callback) to a CloudXError.
 */
fun MolocoAdError.AdCreateError.toCloudXError(): CloudXError {
    // There is no else branch, so this when must list every AdCreateError constant.
    val code = when (this) {
        MolocoAdError.AdCreateError.SDK_INIT_WAS_NOT_COMPLETED,
        MolocoAdError.AdCreateError.UNABLE_TO_CREATE_AD -> CloudXErrorCode.ADAPTER_NOT_INITIALIZED

        MolocoAdError.AdCreateError.SDK_INIT_FAILED -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR
    }

    return code.toCloudXError(
        message = "[Moloco] AdCreateError ${this.name} (code=${this.errorCode}): ${this.description}"
    )
}
