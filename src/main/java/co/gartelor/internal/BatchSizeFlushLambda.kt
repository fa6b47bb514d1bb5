/*
 * Suspending callback that asks the RefreshScheduler to flush, passing the label "batch_size".
 */
package co.gartelor.internal

import kotlinx.coroutines.CoroutineScope

internal class BatchSizeFlushLambda(private val store: RefreshScheduler) {
    suspend operator fun invoke(scope: CoroutineScope) {
        store.flush("batch_size")
    }
}
