/*
 * Logs each task completion's id at debug level under the Gartelor.Poll tag through Gartelor's
 * shared logger, whether it is invoked or logCompletion is called.
 */
package co.gartelor.internal

import co.gartelor.sdk.api.Gartelor
import co.gartelor.sdk.api.GartelorTaskCompletion
import co.gartelor.sdk.api.debug

internal class TaskCompletionLogger : (GartelorTaskCompletion) -> Unit {
    override fun invoke(completion: GartelorTaskCompletion) {
        logCompletion(completion)
    }

    fun logCompletion(completion: GartelorTaskCompletion) {
        Gartelor.logger.debug(
            "Gartelor.Poll",
            "Task completed: ${completion.id}",
        )
    }

    companion object {
        /**
         * A shared instance that can be passed anywhere a (GartelorTaskCompletion) -> Unit
         * callback is accepted.
         */
        val instance = TaskCompletionLogger()
    }
}
