/*
 * Parses JSON text into a RemoteConfigResponse with the shared HttpRequester.json settings;
 * decoding errors propagate to the caller.
 */
package co.gartelor.internal

internal object DecodeJsonLambda : (String) -> RemoteConfigResponse {
    override fun invoke(text: String): RemoteConfigResponse {
        val json = HttpRequester.json
        return json.decodeFromString(RemoteConfigResponse.serializer(), text)
    }
}
