package co.gartelor.internal

internal class MutexLockContinuation2(
    private val owner: SdkStateStore
) {
    /**
     * Forwards to owner.suspendPolling; keeps only the owner reference.
     */
    suspend fun run() = owner.suspendPolling()
}
