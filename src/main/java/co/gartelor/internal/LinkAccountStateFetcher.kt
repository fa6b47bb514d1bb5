/*
 * Requests the link-account state endpoint and decodes the response string with the
 * link-availability serializer. Both casts, the response to String and the result to
 * SerializableToken, throw ClassCastException on any other type.
 */
package co.gartelor.internal

internal class LinkAccountStateFetcher(
    private val runner: SuspendRunner,
) {
    suspend operator fun invoke(): SerializableToken =
        runner.requestFactory.request(
            "/link-account/state",
            { HttpRequester.json.decodeFromString(LinkAvailabilityResponseSerializer, it as String) },
        ) as SerializableToken
}
