package co.gartelor.internal

import co.gartelor.sdk.api.Gartelor
import co.gartelor.sdk.api.GartelorTaskCompletion

/**
 * Defers Gartelor.onTaskCompleted with the captured completion until invoked.
 */
internal class TaskCompletedLambda(private val completion: GartelorTaskCompletion) : () -> Unit {
    override fun invoke() {
        Gartelor.onTaskCompleted(
            completion
        )
    }
}
