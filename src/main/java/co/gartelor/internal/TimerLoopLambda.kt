package co.gartelor.internal

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal fun timerLoopLambda(owner: RefreshScheduler): suspend CoroutineScope.() -> Unit {
    return {
        // Flush every 30 seconds while the scope is active.
        while (isActive) {
            // Flushes before the first delay, so one flush happens as soon as the loop starts;
            // cancellation ends the loop at isActive or inside delay.
            owner.flush("timer")
            delay(30_000L)
        }
    }
}
