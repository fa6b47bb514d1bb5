/*
 * Resumes a suspended coroutine with an activity; the shared AtomicBoolean flips only once, so
 * only the first invocation resumes it and later calls do nothing.
 */
package co.gartelor.internal

import android.app.Activity
import kotlinx.coroutines.CancellableContinuation
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume

private class ActivityResumeCallback(
	private val resumed: AtomicBoolean,
	private val continuation: CancellableContinuation<Activity>
) : (Activity) -> Unit {
	override fun invoke(activity: Activity) {
		if (resumed.compareAndSet(false, true)) {
			continuation.resume(activity)
		}
	}
}
