package io.cloudx.sdk.internal.common.service

import android.os.Process
import android.os.SystemClock

/** How long the app's process has run: in uptime (no deep sleep) and in wall-clock time. */
internal object AppUptime {
    fun millis(): Long = (SystemClock.uptimeMillis() - Process.getStartUptimeMillis()).coerceAtLeast(0)

    fun wallMillis(): Long = (SystemClock.elapsedRealtime() - Process.getStartElapsedRealtime()).coerceAtLeast(0)
}

/** AppBackgroundLatch's state when an ad was taken: backgrounded, stops seen, and whether it was known. */
data class BackgroundMark(val backgrounded: Boolean, val stops: Long, val known: Boolean)
