/*
 * Builds a request for a path under the linking strategy's base URL and runs it through the
 * network client's retryWithBackoff, with a 30000 timeout and retries on by default.
 */
package co.gartelor.internal

internal class RequestFactory(private val transport: co.gartelor.internal.NetworkClient, private val settings: co.gartelor.internal.LinkingStrategyManager) {
    internal suspend fun request(path: kotlin.String, onResult: (kotlin.Any?) -> kotlin.Any?, timeout: kotlin.Int = 30000, retry: kotlin.Boolean = true): Any? {
        return transport.retryWithBackoff(path, retry, SuspendDelegateLambda(transport, settings.baseUrl, path, 1, null, emptyMap(), timeout, NoOpBlock, null, onResult, null))
    }

}
