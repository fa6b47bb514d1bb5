/*
 * Helpers that read InMobi settings from a server-extras Bundle, build request extras and
 * creative-id bundles, and map InMobi request status codes to CloudX errors.
 */
package io.cloudx.adapter.inmobi

import android.os.Bundle

import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiAdRequestStatus.StatusCode

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError

// Request extras identifying the mediation partner and adapter version
internal fun getInMobiExtras(sdkVersion: String): Map<String, String> {
    // "tp" is added only when Initializer.partnerName is non-empty, and both version keys always
    // get the same value. Example: with a null partner name and version v, the result is {tp-v=v,
    // tp-ver=v}.
    val extras = mutableMapOf<String, String>()
    val partnerName = Initializer.partnerName
    if (!partnerName.isNullOrEmpty()) {
        extras["tp"] = partnerName
    }
    extras["tp-v"] = sdkVersion
    extras["tp-ver"] = sdkVersion
    return extras
}

internal fun Bundle.getInMobiAccountId(): String? {
    return getString("accountId")
}

internal fun Bundle.getInMobiPartnerName(): String? {
    return getString("tp")
}

internal fun Bundle.getInMobiPlacementIds(): List<String>? {
    return getStringArray("placementIds")?.toList()
}

internal fun Bundle.getInMobiPlacementId(): Long? {
    // "12" gives 12L, while "12a" or a missing key gives null.
    return getString("placement_id")?.toLongOrNull()
}

internal fun Bundle.getInMobiIsMuted(): Boolean? {
    // An absent key gives null, so the caller leaves the SDK mute state alone. A key present with
    // false gives an explicit unmute.
    return if (containsKey("is_muted")) {
        getBoolean("is_muted")
    } else {
        null
    }
}

private const val KEY_REWARD_ON_GRANT = "cloudx_reward_on_grant"

internal fun Bundle.shouldAlwaysRewardUser(): Boolean {
    // Defaults to false when the key is missing.
    return getBoolean("shouldAlwaysRewardUser", false)
}

internal fun Map<String, Any?>.rewardOnGrant(): Boolean {
    // Only a Boolean true value counts. The string "true", a missing key or null all give false.
    return this[KEY_REWARD_ON_GRANT] == true
}

internal fun inMobiCreativeIdExtras(creativeId: String?): Bundle? =
    creativeId?.takeIf { it.isNotBlank() }?.let { creativeID ->
        Bundle(1).apply {
            putString("creative_id", creativeID)
        }
    }

internal fun InMobiAdRequestStatus.convertToCloudXError(): CloudXError {
    val cloudXErrorCode = when (statusCode) {
        // A failure callback that carries NO_ERROR is still reported as an internal error.
        StatusCode.NO_ERROR -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR
        StatusCode.NETWORK_UNREACHABLE -> CloudXErrorCode.ADAPTER_NO_CONNECTION
        StatusCode.NO_FILL -> CloudXErrorCode.ADAPTER_NO_FILL
        StatusCode.SERVER_ERROR -> CloudXErrorCode.ADAPTER_SERVER_ERROR
        StatusCode.REQUEST_INVALID -> CloudXErrorCode.ADAPTER_BAD_REQUEST
        StatusCode.REQUEST_PENDING -> CloudXErrorCode.ADAPTER_INVALID_LOAD_STATE
        StatusCode.REQUEST_TIMED_OUT -> CloudXErrorCode.ADAPTER_TIMEOUT
        StatusCode.GET_SIGNALS_CALLED_WHILE_LOADING,
        StatusCode.CALLED_FROM_WRONG_THREAD,
        StatusCode.LOW_MEMORY,
        StatusCode.MISSING_REQUIRED_DEPENDENCIES,
        StatusCode.INVALID_RESPONSE_IN_LOAD,
        StatusCode.GDPR_COMPLIANCE_ENFORCED,
        StatusCode.INTERNAL_ERROR -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR

        // These codes reflect the ad's load state rather than a fault in the request, so they
        // share ADAPTER_INVALID_LOAD_STATE with REQUEST_PENDING.
        StatusCode.AD_ACTIVE,
        StatusCode.EARLY_REFRESH_REQUEST,
        StatusCode.REPETITIVE_LOAD,
        StatusCode.LOAD_WITH_RESPONSE_CALLED_WHILE_LOADING -> CloudXErrorCode.ADAPTER_INVALID_LOAD_STATE

        StatusCode.AD_NO_LONGER_AVAILABLE -> CloudXErrorCode.ADAPTER_AD_EXPIRED

        StatusCode.MONETIZATION_DISABLED, StatusCode.CONFIGURATION_ERROR -> CloudXErrorCode.ADAPTER_INVALID_CONFIGURATION

        else -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR
    }

    // The raw InMobi code and message are kept in the text, because several codes map to the same
    // CloudX code.
    return cloudXErrorCode.toCloudXError("[InMobi] code=${statusCode}, message=${message}")
}
