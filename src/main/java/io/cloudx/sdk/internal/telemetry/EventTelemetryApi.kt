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
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.io.InterruptedIOException
import java.net.HttpURLConnection
import java.util.concurrent.CancellationException

/**
 * Transport for event telemetry.
 *
 * Sends a batch of events as one JSON array to the event-telemetry endpoint with retry logic.
 *
 * @param context Android Context
 * @param appKey Authentication token for Bearer header
 * @param maxRetries Maximum retry attempts for transient failures
 * @param baseDelayMs Base delay for exponential backoff in milliseconds
 * @param httpClient Optional OkHttpClient override. When null, the shared
 *        gzip client for the endpoint is used.
 */
internal class EventTelemetryApi(
    private val context: Context,
    private val appKey: String,
    maxRetries: Int = 3,
    baseDelayMs: Long = 1000L,
    private val httpClient: OkHttpClient? = null,
) {
    /**
     * Volatile so a retry update made on another thread is seen by the next post, which reads the
     * reference only once.
     */
    @Volatile
    private var retry = RetryStrategy.Exponential(maxRetries, baseDelayMs)
    
    /**
     * Update retry settings from SDK configuration.
     */
    fun updateRetry(maxRetries: Int, baseDelayMs: Long) {
        // Swaps in a whole new strategy object, so a post already in flight keeps the one it
        // captured.
        retry = RetryStrategy.Exponential(maxRetries, baseDelayMs)
    }

    /**
     * Returns the override client if one was given, otherwise the shared gzip
     * client for [endpointUrl].
     */
    private fun clientFor(endpointUrl: String): OkHttpClient {
        return httpClient ?: CloudXHttpClient.gzipClientFor(
            context,
            endpointUrl,
        )
    }

    /**
     * Post an event telemetry batch to the given endpoint URL.
     * 
     * @param endpointUrl Full endpoint URL
     * @param events List of event objects to send
     * @return CXResult with success or failure
     */
    @Suppress("TooGenericExceptionCaught")
    suspend fun post(
        endpointUrl: String,
        events: List<JSONObject>
    ): CXResult<Unit> {
        // An empty batch counts as success without any request being sent.
        if (events.isEmpty()) return Unit.toSuccess()
        
        val req = Request.Builder()
            .url(endpointUrl)  // Use the full endpoint URL
            .withPayloadVersionV3()
            .withBearerAuth(appKey)
            .markInternal()
            .post(JSONArray().apply { events.forEach { put(it) } }.toString().toRequestBody(JSON_MEDIA_TYPE))
            .build()
        // An override client is used for every endpoint URL; the per-endpoint gzip client is used
        // only when none was given.
        val client = clientFor(endpointUrl)
        // Snapshot the retry strategy before switching threads
        val retryStrategy = retry
        
        // The blocking call and the body read both run inside withIOContext; use closes the
        // response on every branch.
        return withIOContext {
            try {
                client
                    .executeWithRetry(req, retryStrategy, null)
                    .use { resp ->
                        val body = resp.body?.string().orEmpty()

                        // The body is read before branching so every failure message can carry the
                        // server's text.
                        when (resp.code) {
                            HttpURLConnection.HTTP_OK,
                            HttpURLConnection.HTTP_NO_CONTENT -> Unit.toSuccess()
                            // when takes the first match, so 401 and 429 must stay above the
                            // 400..499 range or 429 would become a plain client error.
                            HttpURLConnection.HTTP_UNAUTHORIZED -> {
                                // 401 Unauthorized
                                CloudXErrorCode.NETWORK_CLIENT_ERROR.toFailure(
                                    "HTTP ${resp.code}: $body"
                                )
                            }
                            // The Retry-After value travels as the cause instead of the body.
                            429 -> {
                                CloudXErrorCode.NETWORK_TOO_MANY_REQUESTS.toFailure(
                                    cause = resp.retryAfterOrNull(),
                                )
                            }
                            in 400..499 -> {
                                CloudXErrorCode.NETWORK_CLIENT_ERROR.toFailure(
                                    "HTTP ${resp.code}: $body"
                                )
                            }
                            in 500..599 -> {
                                CloudXErrorCode.NETWORK_SERVER_ERROR.toFailure(
                                    "HTTP ${resp.code}: $body"
                                )
                            }
                            else -> {
                                CloudXErrorCode.NETWORK_ERROR.toFailure(
                                    "HTTP ${resp.code}: $body"
                                )
                            }
                        }
                    }
            } catch (e: CancellationException) {
                // Preserve structured concurrency — never swallow cooperative cancellation.
                throw e
            } catch (e: InterruptedIOException) {
                // InterruptedIOException extends IOException, so this catch has to stay above the
                // IOException one or timeouts would be reported as general network errors.
                CloudXErrorCode.NETWORK_TIMEOUT.toFailure(
                    e.message,
                    e
                )
            } catch (e: IOException) {
                CloudXErrorCode.NETWORK_ERROR.toFailure(
                    e.message,
                    e
                )
            } catch (e: Exception) {
                // Anything else becomes INTERNAL_ERROR; the earlier catch keeps cancellation from
                // landing here.
                CloudXErrorCode.INTERNAL_ERROR.toFailure(
                    e.message,
                    e
                )
            }
        }
    }
}
