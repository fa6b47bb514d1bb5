/*
 * Posts a JSON request to a fixed arbiter endpoint and turns the reply into a CXResult. Each
 * runArbiter call builds one authenticated POST and runs it once on the IO context. It maps the
 * HTTP status to either a parsed ArbiterResponse, an empty no-winner response or a CloudXErrorCode
 * failure. Thrown exceptions also become failures, except cancellation, which is rethrown.
 */
package io.cloudx.sdk.internal.arbiter

import android.content.Context
import io.cloudx.sdk.CloudXArbiterPlatform
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.httpclient.CloudXHttpClient
import io.cloudx.sdk.internal.httpclient.CXRequestType
import io.cloudx.sdk.internal.httpclient.JSON_MEDIA_TYPE
import io.cloudx.sdk.internal.httpclient.RetryStrategy
import io.cloudx.sdk.internal.httpclient.executeWithRetry
import io.cloudx.sdk.internal.httpclient.markInternal
import io.cloudx.sdk.internal.httpclient.retryAfterOrNull
import io.cloudx.sdk.internal.httpclient.withBearerAuth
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
 * Holds the endpoint, an optional timeout and the client. Unless a client is passed in, one is
 * built by CloudXHttpClient.gzipClientFor for this context and endpoint.
 */
internal class ArbiterApi(
    context: Context,
    private val endpointUrl: String,
    private val timeoutMs: Long?,
    private val httpClient: OkHttpClient = CloudXHttpClient.gzipClientFor(context, endpointUrl),
) {

    /**
     * Other exceptions are returned as failures instead of being thrown, so callers only need to
     * handle cancellation as a throw.
     */
    suspend fun runArbiter(
        appKey: String,
        requestJson: JSONObject
    ): CXResult<ArbiterResponse> {

        val body = requestJson.toString()

        // The tag stores CXRequestType.ARBITER under the CXRequestType class key, so code holding
        // the Request can read its type.
        val request = Request.Builder()
            .url(endpointUrl)
            .withBearerAuth(appKey)
            .markInternal()
            .post(body.toRequestBody(JSON_MEDIA_TYPE))
            .tag(CXRequestType::class.java, CXRequestType.ARBITER)
            .build()

        return withIOContext {
            try {
                // RetryStrategy.None means a single attempt. A null timeoutMs is passed through
                // unchanged.
                val response = httpClient.executeWithRetry(
                    request = request,
                    retry = RetryStrategy.None,
                    timeoutMs = timeoutMs
                )

                // The response is closed after the block. A missing body reads as an empty string.
                response.use { resp ->
                    val raw = resp.body?.string().orEmpty()
                    // Specific codes must come before the ranges. A 429 also lies in 400..499, so
                    // without its own earlier branch it would become NETWORK_CLIENT_ERROR instead
                    // of NETWORK_TOO_MANY_REQUESTS.
                    when (resp.code) {

                        200 -> {
                            // The parser's result, whether success or failure, is returned
                            // unchanged.
                            jsonToArbiterResponse(raw)
                        }

                        204 -> {
                            // No content: no winner and no no-bid reason
                            ArbiterResponse(
                                winner = CloudXArbiterPlatform.NONE,
                                winnerAuctionResponseJson = CloudXArbiterPlatform.NONE.name,
                                noBidReason = null,
                                diagnostics = emptyMap()
                            ).toSuccess()
                        }

                        429 -> {
                            // Carry the Retry-After hint as the failure cause
                            CloudXErrorCode.NETWORK_TOO_MANY_REQUESTS.toFailure(
                                cause = resp.retryAfterOrNull()
                            )
                        }

                        401 -> {
                            // Unauthorized
                            CloudXErrorCode.NETWORK_CLIENT_ERROR.toFailure(
                                "HTTP ${resp.code}: $raw"
                            )
                        }

                        in 400..499 -> {
                            // The message carries the status and raw body, for example "HTTP 404:
                            // not found".
                            CloudXErrorCode.NETWORK_CLIENT_ERROR.toFailure(
                                "HTTP ${resp.code}: $raw"
                            )
                        }

                        in 500..599 -> {
                            CloudXErrorCode.NETWORK_SERVER_ERROR.toFailure(
                                "HTTP ${resp.code}: $raw"
                            )
                        }

                        else -> {
                            // Any other status — surface as generic network error
                            CloudXErrorCode.NETWORK_ERROR.toFailure(
                                "HTTP ${resp.code}: $raw"
                            )
                        }
                    }
                }

            } catch (ce: CancellationException) {
                // IMPORTANT: propagate cancellation to the caller — DO NOT swallow
                throw ce
            } catch (ti: InterruptedIOException) {
                // Timeout vs. other I/O issues
                CloudXErrorCode.NETWORK_TIMEOUT.toFailure(ti.message, ti)
            } catch (io: IOException) {
                // Only IOExceptions other than InterruptedIOException reach here, because that
                // subclass is caught first.
                CloudXErrorCode.NETWORK_ERROR.toFailure(io.message, io)
            } catch (e: Exception) {
                // Any remaining Exception becomes INTERNAL_ERROR. Throwables that are not
                // Exceptions are not caught.
                CloudXErrorCode.INTERNAL_ERROR.toFailure(e.message, e)
            }
        }
    }
}
