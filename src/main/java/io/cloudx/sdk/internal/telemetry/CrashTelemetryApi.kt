/*
 * Sends one JSON telemetry payload to an endpoint the caller supplies and returns the outcome as a
 * CXResult instead of throwing. post builds an authenticated, versioned POST and picks the
 * override client or a gzip client for that URL. It then runs the call with retry on the IO
 * context, maps HTTP status codes and I/O exceptions to CloudXErrorCode failures, and rethrows
 * cancellation.
 */
package io.cloudx.sdk.internal.telemetry

import android.content.Context
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.httpclient.CloudXHttpClient
import io.cloudx.sdk.internal.httpclient.JSON_MEDIA_TYPE
import io.cloudx.sdk.internal.httpclient.RetryStrategy
import io.cloudx.sdk.internal.httpclient.executeWithRetry
import io.cloudx.sdk.internal.httpclient.retryAfterOrNull
import io.cloudx.sdk.internal.httpclient.withBearerAuth
import io.cloudx.sdk.internal.httpclient.withPayloadVersionV3
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.internal.httpclient.markInternal
import io.cloudx.sdk.internal.util.withIOContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.CancellationException

class CrashTelemetryApi(
    private val context: Context,
    private val appKey: String,
    // Optional client override. When null, a gzip client is built for the endpoint on each request.
    private val httpClient: OkHttpClient? = null
) {

    private fun clientFor(endpointUrl: String): OkHttpClient = httpClient
        ?: CloudXHttpClient.gzipClientFor(context, endpointUrl)

    suspend fun post(endpointUrl: String, payload: JSONObject): CXResult<Unit> {
        // The payload is serialized here, before the thread switch, so later changes to the
        // JSONObject don't reach the request.
        val request = Request.Builder()
            .url(endpointUrl)
            .withPayloadVersionV3()
            .withBearerAuth(appKey)
            .markInternal()
            .post(payload.toString().toRequestBody(JSON_MEDIA_TYPE))
            .build()

        val client = clientFor(endpointUrl)

        return withIOContext {
            try {
                // use closes the response after the body is read, whether the status means success
                // or failure.
                client.executeWithRetry(request, RetryStrategy.Exponential(3), null).use { response ->
                    val body = response.body?.string().orEmpty()
                    // Branch order matters: 429 is matched before the 400..499 range so it gets
                    // its own code. Other failures carry the status and body, so a 503 gives
                    // NETWORK_SERVER_ERROR with "HTTP 503: " plus the body.
                    when (response.code) {
                        200, 204 -> Unit.toSuccess()
                        // The Retry-After value from the response is passed as the failure cause
                        // instead of a message.
                        429 -> CloudXErrorCode.NETWORK_TOO_MANY_REQUESTS.toFailure(cause = response.retryAfterOrNull())
                        401 -> CloudXErrorCode.NETWORK_CLIENT_ERROR.toFailure(
                            "HTTP ${response.code}: $body"
                        )
                        in 400..499 -> CloudXErrorCode.NETWORK_CLIENT_ERROR.toFailure(
                            "HTTP ${response.code}: $body"
                        )
                        in 500..599 -> CloudXErrorCode.NETWORK_SERVER_ERROR.toFailure(
                            "HTTP ${response.code}: $body"
                        )
                        else -> CloudXErrorCode.NETWORK_ERROR.toFailure(
                            "HTTP ${response.code}: $body"
                        )
                    }
                }
            } catch (e: CancellationException) {
                // Cooperative cancellation must always propagate.
                throw e
            } catch (e: InterruptedIOException) {
                // InterruptedIOException, which covers timeouts, extends IOException, so it must
                // be caught first to be reported as NETWORK_TIMEOUT.
                CloudXErrorCode.NETWORK_TIMEOUT.toFailure(e.message, e)
            } catch (e: IOException) {
                CloudXErrorCode.NETWORK_ERROR.toFailure(e.message, e)
            } catch (e: Exception) {
                // Anything else becomes INTERNAL_ERROR. The CancellationException clause above
                // must stay before this one because it is itself an Exception.
                CloudXErrorCode.INTERNAL_ERROR.toFailure(e.message, e)
            }
        }
    }
}
