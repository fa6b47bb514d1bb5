/*
 * Awaits the tracker's background transition job; yields null at once when there is none.
 */
package co.gartelor.internal

import kotlinx.coroutines.CoroutineScope

internal class JoinJobLambda(private val owner: AppLifecycleTracker) {
    suspend operator fun invoke(scope: CoroutineScope): Unit? {
        return owner.backgroundTransitionJob?.join()
    }
}
