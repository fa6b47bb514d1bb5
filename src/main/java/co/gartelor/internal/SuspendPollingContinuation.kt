/*
 * Wraps one suspend call to owner.suspendPolling as a runnable step.
 */
package co.gartelor.internal

internal class SuspendPollingContinuation(
    private val owner: SdkStateStore
) {
    suspend fun run() = owner.suspendPolling()
}
