package co.gartelor.internal

import co.gartelor.sdk.api.GartelorLogger
import co.gartelor.sdk.api.verbose
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import java.net.HttpURLConnection
import java.net.URL

/**
 * The SDK's HTTP client on HttpURLConnection: sends [headers] with every request, hands a 2xx body
 * to the caller's decoder and turns any other status into an [ErrorResponse].
 */
internal class HttpRequester(
    @Volatile var headers: Map<String, String>,
    private val logger: GartelorLogger,
    private val baseUrl: String,
) {
    companion object {
        val json = Json(builderAction = JsonConfigurer)
    }

    /** [method] is 1 for GET and 2 for POST (see [HttpMethods]). */
    suspend fun <T> request(
        baseUrl: String,
        path: String,
        method: Int,
        body: String?,
        timeoutMs: Int?,
        decoder: (String) -> T,
    ): T = withContext(Dispatchers.IO) {
        val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = HttpMethods.methodName(method)
            connection.connectTimeout = timeoutMs ?: 30_000
            connection.readTimeout = timeoutMs ?: 30_000
            headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            connection.setRequestProperty("Accept", "application/json")
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toByteArray()) }
            }
            val status = connection.responseCode
            val text = (if (status in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader()?.use { it.readText() }.orEmpty()
            logger.verbose("Gartelor.Network", "${connection.requestMethod} $path -> $status")
            if (status !in 200..299) {
                val error = when {
                    status == 429 -> RateLimitException(status, null, text, null)
                    status >= 500 -> ServerErrorResponse(status, connection.getHeaderField("Retry-After")?.toIntOrNull(), text, null)
                    else -> ErrorResponse(status, "Error: $status", false, null, text, null)
                }
                error.path = path
                error.timestamp = connection.getHeaderField("Date")
                throw error
            }
            try {
                decoder(text)
            } catch (e: IllegalArgumentException) {
                throw ResponseParseException(status, path, e)
            }
        } finally {
            connection.disconnect()
        }
    }

    /** Posts a JSON body to the configured backend. */
    suspend fun post(path: String, body: String) {
        request(baseUrl, path, 2, body, null) { }
    }
}
