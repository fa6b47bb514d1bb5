package io.cloudx.sdk.internal.telemetry

import android.content.Context
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.httpclient.CloudXHttpClient
import io.cloudx.sdk.internal.httpclient.JSON_MEDIA_TYPE
import io.cloudx.sdk.internal.httpclient.RetryStrategy
import io.cloudx.sdk.internal.httpclient.executeWithRetry
import io.cloudx.sdk.internal.httpclient.markInternal
import io.cloudx.sdk.internal.httpclient.retryAfterOrNull
import io.cloudx.sdk.internal.httpclient.withBearerAuth
import io.cloudx.sdk.internal.httpclient.withPayloadVersionV3
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.internal.util.withIOContext
import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.CancellationException
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Sends telemetry events as JSON to a remote endpoint.
 *
 * Request profile:
 * - Auth: Bearer app key
 * - Body: single event JSON object
 *
 * @param context App context used for shared HTTP client creation.
 * @param appKey App key used for Bearer auth.
 * @param httpClient Optional injected client; when null a gzip client for the endpoint is used.
 */
internal class RemoteLogTelemetryApi(
    private val context: Context,
    private val appKey: String,
    private val httpClient: OkHttpClient? = null,
) {
    /**
     * An injected client always takes precedence over the shared gzip client.
     */
    private fun clientFor(endpointUrl: String): OkHttpClient =
        httpClient ?: CloudXHttpClient.gzipClientFor(context, endpointUrl)

    /**
     * Posts one event payload to the telemetry endpoint.
     *
     * @param endpointUrl Full endpoint URL.
     * @param payload Event payload object.
     * @return [CXResult.Success] on 200 or 204; [CXResult.Failure] on error.
     */
    suspend fun post(
        endpointUrl: String,
        payload: JSONObject,
    ): CXResult<Unit> {
        val request = Request.Builder()
            .url(endpointUrl)
            .withPayloadVersionV3()
            .withBearerAuth(appKey)
            .markInternal()
            .post(payload.toString().toRequestBody(JSON_MEDIA_TYPE))
            .build()
        val client = clientFor(endpointUrl)
        val retryStrategy = RetryStrategy.Exponential(maxRetries = 3)

        return withIOContext {
            try {
                // use closes the response on every branch. The body is read first so failure
                // messages include it, and a null body becomes an empty string.
                client.executeWithRetry(request, retryStrategy, null).use { response ->
                    val body = response.body?.string().orEmpty()
                    // Only 200 and 204 succeed. Other codes outside 4xx and 5xx, such as 201 or
                    // 302, fall to the else branch as NETWORK_ERROR.
                    when {
                        response.code == 200 -> Unit.toSuccess()
                        response.code == 204 -> Unit.toSuccess()
                        // 429 is checked before the 400..499 range so it gets its own code and
                        // carries the Retry-After value as the cause.
                        response.code == 429 -> CloudXErrorCode.NETWORK_TOO_MANY_REQUESTS.toFailure(
                            cause = response.retryAfterOrNull(),
                        )
                        response.code == 401 -> CloudXErrorCode.NETWORK_CLIENT_ERROR.toFailure(
                            message = "HTTP ${response.code}: $body",
                        )
                        response.code in 400..499 -> CloudXErrorCode.NETWORK_CLIENT_ERROR.toFailure(
                            message = "HTTP ${response.code}: $body",
                        )
                        response.code in 500..599 -> CloudXErrorCode.NETWORK_SERVER_ERROR.toFailure(
                            message = "HTTP ${response.code}: $body",
                        )
                        else -> CloudXErrorCode.NETWORK_ERROR.toFailure(
                            message = "HTTP ${response.code}: $body",
                        )
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown so coroutine cancellation propagates instead of becoming a Failure;
                // this must stay ahead of the generic Exception catch.
                throw e
            } catch (e: InterruptedIOException) {
                // InterruptedIOException, which includes socket timeouts, subclasses IOException,
                // so this catch must come first or timeouts would be reported as NETWORK_ERROR.
                CloudXErrorCode.NETWORK_TIMEOUT.toFailure(e.message, e)
            } catch (e: IOException) {
                CloudXErrorCode.NETWORK_ERROR.toFailure(e.message, e)
            } catch (e: Exception) {
                // Any other exception is turned into INTERNAL_ERROR rather than escaping to the
                // caller.
                CloudXErrorCode.INTERNAL_ERROR.toFailure(e.message, e)
            }
        }
    }
}
