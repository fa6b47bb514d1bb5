package co.gartelor.internal

import kotlin.coroutines.resume

/**
 * Build a callback that invokes [action] then resumes
 * [continuation] exactly once.
 */
internal class ResumeOnce(
    private val action: () -> Unit,
    private val resumed: java.util.concurrent.atomic.AtomicBoolean,
    private val continuation: kotlinx.coroutines.CancellableContinuation<Unit?>
) : () -> Unit {
    override fun invoke() {
        // The action runs on every call; only the first call resumes.
        action()
        // The flag is shared, and resuming a CancellableContinuation twice throws
        // IllegalStateException.
        if (resumed.compareAndSet(false, true)) continuation.resume(null)
    }
}
