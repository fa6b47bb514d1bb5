package io.cloudx.sdk.internal.time

import android.os.SystemClock

/**
 * Wall-clock time anchored to the server's: [sync] takes the server time of the init response,
 * [now] moves it on by the elapsed-realtime since. Until synced it is the device's clock.
 */
class TrustedClock(
    private val elapsedRealtime: () -> Long = SystemClock::elapsedRealtime,
    private val deviceTime: () -> Long = System::currentTimeMillis,
) {
    @Volatile
    private var anchor: Pair<Long, Long>? = null

    fun sync(serverTimeMs: Long) {
        anchor = serverTimeMs to elapsedRealtime()
    }

    fun now(): Long = anchor?.let { (server, at) -> server + (elapsedRealtime() - at) } ?: deviceTime()
}
