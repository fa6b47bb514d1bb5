package io.cloudx.adapter.inmobi

/**
 * Metadata constants for the InMobi adapter
 */

/**
 * Current version of the InMobi adapter
 */
internal const val AdapterVersion = "11.5.0.1"

/**
 * Version of the InMobi SDK that this adapter is compatible with
 */
internal const val InMobiSdkVersion = "11.5.0"
