/*
 * Runs OkHttp requests for the SDK and turns each outcome into a CXResult. executeRequest switches
 * to the IO context, runs the call through executeWithRetry, then passes the Response to toResult.
 * toResult reads the body once and picks the caller's onOk or onNoContent callback or an error
 * code by status. Thrown exceptions become network or internal error codes, while cancellation is
 * rethrown. retryAfterOrNull turns a Retry-After header into a delay carried by 429 failures.
 */
package io.cloudx.sdk.internal.httpclient

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.internal.util.withIOContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.CancellationException

/**
 * header() replaces any Authorization value already set on the builder rather than adding a second
 * one.
 */
internal fun Request.Builder.withBearerAuth(appKey: String): Request.Builder =
    header("Authorization", "Bearer $appKey")

internal const val HEADER_PAYLOAD_VERSION = "X-CloudX-Payload-Version"

internal const val PAYLOAD_VERSION_V3 = "3"

internal fun Request.Builder.withPayloadVersionV3(): Request.Builder =
    header(HEADER_PAYLOAD_VERSION, PAYLOAD_VERSION_V3)

internal suspend inline fun <T> executeRequest(
    client: OkHttpClient,
    request: Request,
    retry: RetryStrategy = RetryStrategy.None,
    timeoutMs: Long? = null,
    authFailureCode: CloudXErrorCode? = null,
    crossinline onOk: suspend (resp: Response, bodyString: String) -> CXResult<T>,
    crossinline onNoContent: suspend (resp: Response, bodyString: String) -> CXResult<T>
): CXResult<T> = withIOContext {
    // Catch order matters: InterruptedIOException is an IOException, so it must come before the
    // IOException catch to be reported as a timeout.
    try {
        // use closes the response only after toResult has read the body and run the callbacks.
        client.executeWithRetry(request, retry, timeoutMs).use { resp ->
            resp.toResult(onOk, onNoContent, authFailureCode)
        }
    } catch (e: CancellationException) {
        // Rethrowing keeps coroutine cancellation working instead of turning it into an
        // INTERNAL_ERROR result.
        throw e
    } catch (e: InterruptedIOException) {
        CloudXErrorCode.NETWORK_TIMEOUT.toFailure(e.message, e)
    } catch (e: IOException) {
        CloudXErrorCode.NETWORK_ERROR.toFailure(e.message, e)
    } catch (e: Exception) {
        CloudXErrorCode.INTERNAL_ERROR.toFailure(e.message, e)
    }
}

internal suspend inline fun <T> Response.toResult(
    onOk: suspend (resp: Response, bodyString: String) -> CXResult<T>,
    onNoContent: suspend (resp: Response, bodyString: String) -> CXResult<T>,
    authFailureCode: CloudXErrorCode? = null
): CXResult<T> {
    // The body is consumed here, so callbacks must use bodyString rather than reading resp.body
    // again; a null body yields an empty string.
    val bodyString = body?.string().orEmpty()
    return when (code) {
        200 -> onOk(this, bodyString)
        204 -> onNoContent(this, bodyString)
        429 -> CloudXErrorCode.NETWORK_TOO_MANY_REQUESTS.toFailure(
            cause = retryAfterOrNull()        // wrap in specific exception
        )

        // This branch must stay above the 400..499 range, because when takes the first matching
        // branch.
        401 -> (authFailureCode
            ?: CloudXErrorCode.NETWORK_CLIENT_ERROR).toFailure(message = "HTTP $code: $bodyString")

        in 400..499 -> CloudXErrorCode.NETWORK_CLIENT_ERROR.toFailure(
            message = "HTTP $code: $bodyString",
        )

        in 500..599 -> CloudXErrorCode.NETWORK_SERVER_ERROR.toFailure(
            message = "HTTP $code: $bodyString",
        )

        else -> CloudXErrorCode.NETWORK_ERROR.toFailure(
            message = "HTTP $code: $bodyString",
        )
    }


}

/**
 * For example, "Retry-After: 120" yields a 120000 ms delay, while zero, negative or past values
 * yield null.
 */
internal fun Response.retryAfterOrNull(nowMs: Long = System.currentTimeMillis()): RetryAfterException? {
    val hdr = header("Retry-After")?.trim() ?: return null

    // delta-seconds
    hdr.toLongOrNull()?.let { sec ->
        val delay = sec.coerceAtMost(Long.MAX_VALUE / 1000) * 1000
        // Capping seconds at Long.MAX_VALUE / 1000 keeps the multiplication by 1000 from
        // overflowing.
        return if (delay > 0) RetryAfterException(delay) else null
    }

    // HTTP-date
    return headers.getDate("Retry-After")?.let { date ->
        val delay = date.time - nowMs
        if (delay > 0) RetryAfterException(delay) else null
    }
}

// A 204 response is treated as a successful Unit result.
@Suppress("UNCHECKED_CAST")
internal suspend inline fun <T> executeRequest(
    client: OkHttpClient,
    request: Request,
    retry: RetryStrategy = RetryStrategy.None,
    timeoutMs: Long? = null,
    crossinline onOk: suspend (resp: Response, bodyString: String) -> CXResult<T>
): CXResult<T> = executeRequest(
    client,
    request,
    retry,
    timeoutMs,
    onOk = onOk,
    onNoContent = { _, _ ->
        Unit.toSuccess() as CXResult<T>
    }
)

internal val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

/**
 * This handler never returns success: a missing or unknown X-CloudX-Status header falls back to
 * NO_FILL.
 */
internal fun standardCloudXNoContentHandler(): (resp: Response, bodyString: String) -> CXResult<*> =
    { resp, _ ->
        when (resp.header("X-CloudX-Status")) {
            "SDK_DISABLED" -> CloudXErrorCode.SDK_DISABLED.toFailure()

            "ADS_DISABLED" -> CloudXErrorCode.ADS_DISABLED.toFailure()

            else -> CloudXErrorCode.NO_FILL.toFailure()
        }
    }
