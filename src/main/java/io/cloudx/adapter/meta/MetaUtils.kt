/*
 * Reads Meta settings from the server extras and maps Meta load errors to CloudX errors.
 */
package io.cloudx.adapter.meta

import android.os.Bundle

import com.facebook.ads.AdError

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError

internal fun getMetaPlacementId(serverExtras: Bundle): String? = serverExtras.getString("placement_id")

/**
 * A missing key reads as false.
 */
internal fun shouldAlwaysRewardUser(serverExtras: Bundle): Boolean =
    serverExtras.getBoolean("shouldAlwaysRewardUser", false)

/**
 * A no-fill keeps its own code; every other Meta error is an internal adapter error.
 */
internal fun AdError?.toCloudXError(): CloudXError {
    // A null AdError also falls to the internal-error branch, and its message then reads
    // code=null, message=null.
    val code = when (this?.errorCode) {
        AdError.NO_FILL_ERROR_CODE -> CloudXErrorCode.ADAPTER_NO_FILL
        else -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR
    }
    return code.toCloudXError("[Meta] code=${this?.errorCode}, message=${this?.errorMessage}")
}
