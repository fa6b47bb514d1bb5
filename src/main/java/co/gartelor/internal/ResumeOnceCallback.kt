/*
 * Resumes a waiting continuation with the first event marker it receives and ignores later calls,
 * using an AtomicBoolean that callers may share. Every call first clears the presenter's
 * activePresenter, even after the continuation has already resumed.
 */
package co.gartelor.internal

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CancellableContinuation

internal class ResumeOnceCallback(
    private val presenter: InAppScreenPresenter,
    private val state: AtomicBoolean,
    private val continuation: CancellableContinuation<AppEventMarker>,
) : (AppEventMarker) -> Unit {
    override fun invoke(append: AppEventMarker) {
        presenter.activePresenter = null
        // compareAndSet lets only one caller switch false to true, so resumeWith runs at most once
        // even across threads.
        if (state.compareAndSet(false, true)) {
            continuation.resumeWith(Result.success(append))
        }
    }
}
