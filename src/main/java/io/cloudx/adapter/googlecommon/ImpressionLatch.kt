package io.cloudx.adapter.googlecommon

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Lets exactly one impression through: the paid one ([win]) or, when it doesn't come within
 * [graceMs], the fallback. Once either is taken, the other does nothing.
 */
class ImpressionLatch(private val scope: CoroutineScope, private val graceMs: Long) {
    private val taken = AtomicBoolean(false)
    private var fallback: Job? = null

    fun scheduleFallback(block: () -> Unit) {
        if (taken.get()) return
        fallback?.cancel()
        fallback = scope.launch {
            delay(graceMs)
            if (taken.compareAndSet(false, true)) block()
        }
    }

    /** True for the first taker only. */
    fun win(): Boolean = taken.compareAndSet(false, true)

    fun cancel() {
        fallback?.cancel()
        fallback = null
    }
}
