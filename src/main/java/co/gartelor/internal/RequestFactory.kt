package co.gartelor.internal

internal class RequestFactory(private val transport: co.gartelor.internal.HttpRequester, private val settings: co.gartelor.internal.LinkingStrategyManager) {
    /**
     * GETs [s] from the backend base URL and decodes the body with onResult; timeout defaults to
     * 30000 ms.
     */
    internal suspend fun <T> request(s: kotlin.String, onResult: (kotlin.String) -> T, timeout: kotlin.Int = 30000, retry: kotlin.Boolean = true): T {
        return transport.request(settings.locale, s, 1, null, timeout, onResult)
    }

}
