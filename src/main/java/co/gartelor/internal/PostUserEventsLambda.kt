package co.gartelor.internal

internal class PostUserEventsLambda(
    private val owner: RefreshScheduler,
    private val payload: String
) : suspend () -> Unit {
    override suspend fun invoke() {
        // Posts the stored payload to owner.linkingStrategyManager.baseUrl, passing the shared no-op callback
        // objects.
        owner.httpRequester.request(owner.linkingStrategyManager.baseUrl, "/link-account/user-events", 2, payload, null, NoOpStringConsumer)
    }
}
