package co.gartelor.internal

internal class LinkAccountStateFetcher(
    private val raw: SuspendRunner,
) {
    /**
     * Result of this request, parsed by LinkAccountStateParser.
     */
    suspend operator fun invoke(): SerializableToken =
        raw.source.request(
            "/link-account/state",
            { HttpRequester.json.decodeFromString(LinkAvailabilityResponseSerializer, it as String) },
        ) as SerializableToken
}
