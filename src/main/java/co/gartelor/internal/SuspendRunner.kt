/*
 * runSuspending runs a LinkAccountStateFetcher, built from this runner, through
 * CoroutineRunner.run.
 */
package co.gartelor.internal

internal class SuspendRunner(internal val requestFactory: RequestFactory) {
    suspend fun runSuspending() = CoroutineRunner.run { LinkAccountStateFetcher(this)() }
}
