package io.cloudx.adapter.mintegral

import android.os.Bundle

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError

internal fun isMintegralSdkInitialized(): Boolean = Initializer.isInitialized

internal fun getMintegralPlacementId(serverExtras: Bundle): String? = serverExtras.getString("placement_id")

internal fun getMintegralAdUnitId(serverExtras: Bundle): String? = serverExtras.getString("ad_unit_id")

internal fun shouldAlwaysRewardUser(serverExtras: Bundle): Boolean =
    serverExtras.getBoolean("shouldAlwaysRewardUser", false)

/** The creative id as load extras; null when Mintegral names none. */
internal fun mintegralCreativeIdExtras(creativeId: String?): Bundle? =
    creativeId?.takeIf { it.isNotBlank() }?.let { Bundle(1).apply { putString("creative_id", it) } }

/** Mintegral reports load failures as text only, so each is a no-fill carrying that text. */
internal fun toMintegralError(message: String?): CloudXError =
    CloudXErrorCode.ADAPTER_NO_FILL.toCloudXError("[Mintegral] ${message ?: "Ad load failed"}")
