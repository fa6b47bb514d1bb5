/*
 * Polls repeatedly until the given scope is no longer active.
 */
package co.gartelor.internal

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

internal suspend fun SdkStateStore.runPollingLoop(scope: CoroutineScope) {
    while (scope.isActive) {
        withContext(mutex) { update { pollToFinish() } }
        // Multiplies by 1000 because delay takes milliseconds, so pollTime 5 waits 5000 ms.
        delay(pollTime() * 1000L)
    }
}
