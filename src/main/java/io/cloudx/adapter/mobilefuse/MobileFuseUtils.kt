/*
 * Helpers read adapter settings from the server and local extras and map MobileFuse AdError values
 * to CloudX error codes. A missing placement_id gives null, and a missing shouldAlwaysRewardUser
 * gives false.
 */
package io.cloudx.adapter.mobilefuse

import android.os.Bundle
import com.mobilefuse.sdk.AdError
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError

private const val KEY_REWARD_ON_GRANT = "cloudx_reward_on_grant"

internal fun Bundle.getMobileFusePlacementId(): String? = getString("placement_id")

internal fun Bundle.shouldAlwaysRewardUser(): Boolean = getBoolean("shouldAlwaysRewardUser", false)

/**
 * Only a real Boolean true counts; the string "true", null or a missing key all give false.
 */
internal fun Map<String, Any?>.rewardOnGrant(): Boolean =
    this[KEY_REWARD_ON_GRANT] == true

/**
 * Converts a MobileFuse AdError to a CloudXError.
 */
internal fun AdError?.toCloudXError(): CloudXError {
    // A null receiver falls to else, which gives ADAPTER_INTERNAL_ERROR with the message
    // "[MobileFuse] error=null".
    val code = when (this) {
        AdError.AD_ALREADY_LOADED,
        AdError.AD_LOAD_ERROR,
            -> CloudXErrorCode.ADAPTER_INVALID_LOAD_STATE
        AdError.AD_ALREADY_RENDERED,
        AdError.AD_RUNTIME_ERROR,
            -> CloudXErrorCode.ADAPTER_AD_NOT_READY
        else -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR
    }
    return code.toCloudXError(
        "[MobileFuse] error=${this?.name}",
    )
}

/**
 * Whether the MobileFuse error is a load-time failure.
 */
internal fun AdError?.isLoadFailure(): Boolean =
    this == AdError.AD_ALREADY_LOADED ||
            this == AdError.AD_LOAD_ERROR
