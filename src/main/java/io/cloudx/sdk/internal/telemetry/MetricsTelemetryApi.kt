/*
 * Sends one JSON telemetry payload as an authenticated POST and reports the outcome as a CXResult
 * rather than throwing. post builds the request with version, bearer and internal markers, picks a
 * client, then runs the call with retries on the IO context. It maps the final status code or
 * exception to an error code, and only cancellation escapes as an exception.
 */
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
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.CancellationException

/**
 * Posts metrics payloads to the telemetry endpoint.
 */
internal class MetricsTelemetryApi(
    private val context: Context,
    private val appKey: String,
    private val httpClient: OkHttpClient? = null,
) {

    /**
     * An injected client always wins; otherwise a gzip client is obtained for the given endpoint.
     */
    private fun clientFor(endpoint: String): OkHttpClient =
        httpClient ?: CloudXHttpClient.gzipClientFor(context, endpoint)

    suspend fun post(endpointUrl: String, payload: JSONObject): CXResult<Unit> {
        val builder = Request.Builder()
            .url(endpointUrl)
            .withPayloadVersionV3()
            .withBearerAuth(appKey)
            .markInternal()
        val request = builder
            .post(payload.toString().toRequestBody(JSON_MEDIA_TYPE))
            .build()
        val client = clientFor(endpointUrl)

        return withIOContext {
            try {
                // The body is read before the status is mapped so error messages can include it,
                // and use closes the response on every path.
                client.executeWithRetry(request, RetryStrategy.Exponential(3), null).use { resp ->
                    val body = resp.body?.string().orEmpty()
                    when (resp.code) {
                        200, 204 -> Unit.toSuccess()
                        // 429 is matched before the 400..499 range, so it gets its own code. For
                        // example, 404 falls through to NETWORK_CLIENT_ERROR with the message
                        // "HTTP 404: <body>".
                        429 -> CloudXErrorCode.NETWORK_TOO_MANY_REQUESTS.toFailure(
                            cause = resp.retryAfterOrNull(),
                        )
                        in 400..499 -> CloudXErrorCode.NETWORK_CLIENT_ERROR.toFailure("HTTP ${resp.code}: $body")
                        in 500..599 -> CloudXErrorCode.NETWORK_SERVER_ERROR.toFailure("HTTP ${resp.code}: $body")
                        else -> CloudXErrorCode.NETWORK_ERROR.toFailure("HTTP ${resp.code}: $body")
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown so coroutine cancellation propagates instead of being reported as a
                // failure by the catch-all below.
                throw e
            } catch (e: InterruptedIOException) {
                // Must stay ahead of the IOException clause, because InterruptedIOException is a
                // subclass and would otherwise be reported as NETWORK_ERROR.
                CloudXErrorCode.NETWORK_TIMEOUT.toFailure(e.message, e)
            } catch (e: IOException) {
                CloudXErrorCode.NETWORK_ERROR.toFailure(e.message, e)
            } catch (e: Exception) {
                CloudXErrorCode.INTERNAL_ERROR.toFailure(e.message, e)
            }
        }
    }
}
