package co.gartelor.internal

object DecodeJsonLambda : (String) -> HttpJsonResponse {
    override fun invoke(text: String): HttpJsonResponse {
        val json = HttpRequester.json
        // Decodes with the shared HttpRequester json settings, and throws when the text doesn't
        // match.
        return json.decodeFromString(HttpJsonResponse.serializer(), text)
    }
}
