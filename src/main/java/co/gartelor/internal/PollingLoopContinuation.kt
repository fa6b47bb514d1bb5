package co.gartelor.internal

/**
 * Runs pollingLoop on the owning store and returns its result as is.
 */
internal class PollingLoopContinuation(private val owner: SdkStateStore) {
    suspend fun run(): Any? =
        owner.pollingLoop()
}
