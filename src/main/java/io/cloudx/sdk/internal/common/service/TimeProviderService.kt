package io.cloudx.sdk.internal.common.service

import android.os.SystemClock

/** The SDK's clocks, behind one class so that callers can be handed another in tests. */
open class TimeProviderService {
    /** Milliseconds since boot, not counting deep sleep. */
    open fun uptimeMillis(): Long = SystemClock.uptimeMillis()

    /** Milliseconds since boot, deep sleep included. */
    open fun elapsedRealtime(): Long = SystemClock.elapsedRealtime()

    /** Wall-clock milliseconds since the epoch. */
    open fun currentTime(): Long = System.currentTimeMillis()
}
