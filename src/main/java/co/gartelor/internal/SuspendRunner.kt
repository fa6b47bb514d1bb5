package co.gartelor.internal

/**
 * Runs a LinkAccountStateFetcher bound to this runner through CoroutineRunner.
 */
class SuspendRunner(private val source: RequestFactory) {
    suspend fun runSuspending() = CoroutineRunner.run(LinkAccountStateFetcher(this))
}
