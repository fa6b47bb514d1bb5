package io.cloudx.adapter.mintegral

/**
 * Adapter version for debugging and SDK identification.
 *
 * Format: "[major].[minor].[patch].[adapter-build]", where the first three parts are the
 * Mintegral SDK version.
 */
internal const val AdapterVersion = "17.1.81.1"

/**
 * Must equal the first three parts of AdapterVersion.
 */
internal const val MintegralSdkVersion = "17.1.81"
