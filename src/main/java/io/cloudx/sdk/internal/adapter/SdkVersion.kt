package io.cloudx.sdk.internal.adapter

/**
 * Keep in step with SDK_VERSION_CODE: 4.12.0 gives 4*1_000_000 + 12*1_000 + 0 = 4012000.
 */
internal const val SDK_VERSION = "4.12.0"

/**
 * SDK version as an integer.
 *
 * Format: major * 1_000_000 + minor * 1_000 + patch
 */
internal const val SDK_VERSION_CODE = 4012000
