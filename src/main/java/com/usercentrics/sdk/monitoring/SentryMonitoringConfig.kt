/*
 * Derives the crash sample rate and the environment name from build configuration. Blank or
 * invalid values fall back to the defaults.
 */
package com.usercentrics.sdk.monitoring

import com.usercentrics.sdk.BuildKonfig

internal const val DEFAULT_CRASH_EVENT_SAMPLE_RATE = 0.001
internal const val DEFAULT_CRASH_EVENT_ENVIRONMENT = "production"
internal const val CRASH_FLUSH_TIMEOUT_MS = 3_000L

internal fun parseCrashSampleRate(raw: String): Double {
    // Unparsable values and values outside 0..1 fall back. For example, " 0.5 " gives 0.5, while
    // "2" or "abc" gives 0.001.
    return raw.trim().toDoubleOrNull()?.takeIf { it in 0.0..1.0 }
        ?: DEFAULT_CRASH_EVENT_SAMPLE_RATE
}

internal val CRASH_EVENT_SAMPLE_RATE: Double = parseCrashSampleRate(BuildKonfig.sentry_crash_sample_rate)

internal val CRASH_EVENT_ENVIRONMENT: String =
    BuildKonfig.sentry_environment.trim().ifEmpty { DEFAULT_CRASH_EVENT_ENVIRONMENT }
