package co.gartelor.internal

/**
 * Coroutine body that runs syncStatusDuringWebView on the SDK.
 */
internal class SdkScopeRefreshCoroutine(
    private val sdk: SdkCore,
) {
    suspend fun run() {
        // Suspends until the sync finishes, and its exceptions reach the caller.
        sdk.syncStatusDuringWebView()
    }
}
