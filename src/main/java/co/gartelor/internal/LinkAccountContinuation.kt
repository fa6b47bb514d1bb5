/*
 * Wraps one suspend call to owner.startPeriodicSending as a runnable step.
 */
package co.gartelor.internal

internal class LinkAccountContinuation(
    private val owner: RefreshScheduler
) {
    suspend fun run() = owner.startPeriodicSending()
}
