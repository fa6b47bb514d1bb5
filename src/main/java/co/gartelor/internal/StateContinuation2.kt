package co.gartelor.internal

/**
 * Runs drainPolls on the owning store and returns its result as is.
 */
internal class StateContinuation2(private val owner: SdkStateStore) {
    suspend fun run(): Any? =
        owner.pollingLoop()
}
