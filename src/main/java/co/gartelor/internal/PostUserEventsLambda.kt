package co.gartelor.internal

internal class PostUserEventsLambda(
    private val owner: RefreshScheduler,
    private val payload: String
) : suspend () -> Unit {
    override suspend fun invoke() {
        // Posts the stored payload to owner.config.lastBackend, passing the shared no-op callback
        // objects.
        owner.json.request(owner.config.baseUrl, "/link-account/user-events", 2, payload, null, NoOpStringConsumer)
    }
}
