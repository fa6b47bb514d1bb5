package io.cloudx.sdk.internal.httpclient

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.util.withIOContext
import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.math.pow
import kotlin.random.Random
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/** How often and how long apart a request is retried; [maxAttempts] counts the first try too. */
internal sealed class RetryStrategy {
    abstract val maxAttempts: Int

    /** A single attempt. */
    object None : RetryStrategy() {
        override val maxAttempts: Int = 1
    }

    /** [maxRetries] more tries, [delayMs] apart plus up to [randomizationMs] of jitter. */
    data class Constant(val maxRetries: Int, val delayMs: Long, val randomizationMs: Long = 0L) : RetryStrategy() {
        override val maxAttempts: Int get() = maxRetries + 1
    }

    /** [maxRetries] more tries, waiting [baseDelayMs] doubled each time, at most [maxDelayMs]. */
    data class Exponential(
        val maxRetries: Int,
        val baseDelayMs: Long = 500L,
        val maxDelayMs: Long = 8_000L,
    ) : RetryStrategy() {
        override val maxAttempts: Int get() = maxRetries + 1
    }
}

/** Response codes that permit retry (5xx, 429, 408). Everything else is returned to the caller. */
private fun shouldRetry(statusCode: Int): Boolean {
    return statusCode in 500..599 || statusCode == 429 || statusCode == 408
}

/**
 * Executes an HTTP request with per-call retry configuration.
 *
 * Transient failures (connection errors, response codes 5xx/429/408) are retried, honoring a
 * `Retry-After` header on retryable responses. An [InterruptedIOException] (timeout or call
 * cancellation) is rethrown at once without retrying.
 *
 * @param request The HTTP request to execute.
 * @param retry   Retry configuration.
 * @param timeoutMs Optional timeout override for this call; when null the shared client default applies.
 *
 * @return The successful [Response], or the final retryable [Response].
 * @throws IOException from the final connection attempt, or InterruptedIOException on timeout/cancellation.
 * @throws CancellationException when the coroutine is cancelled.
 */
internal suspend fun OkHttpClient.executeWithRetry(
    request: Request,
    retry: RetryStrategy = RetryStrategy.None,
    timeoutMs: Long? = null,
): Response = withIOContext {
    var lastConnectError: IOException? = null

    // attempt is a 0-based index; maxAttempts counts every try, including the first.
    repeat(retry.maxAttempts) { attempt ->
        val isLastAttempt = attempt == retry.maxAttempts - 1
        try {
            val response = executeCall(request = request, timeoutMs = timeoutMs)
            // On the last attempt a retryable response is returned rather than thrown, and the
            // caller then owns closing it.
            if (!shouldRetry(response.code) || isLastAttempt) return@withIOContext response

            val code = response.code
            val retryAfterMs = parseRetryAfter(response)
            // The response is closed before waiting so its connection is released before the next
            // attempt.
            response.close() // Close before retry
            delayBeforeRetry(retry = retry, attempt = attempt, responseCode = code, retryAfterMs = retryAfterMs)
            // Skips the shared delay below, so a retryable response waits only once.
            return@repeat
        } catch (e: InterruptedIOException) {
            // Timeout or call cancellation. Do not wait and retry the same expired deadline.
            throw e
        } catch (e: IOException) {
            // Only the most recent connection error is kept for rethrowing after the loop.
            lastConnectError = e
        }

        if (!isLastAttempt) {
            delayBeforeRetry(retry, attempt)
        }
    }

    if (retry.maxAttempts > 1) {
        logger.w("Request failed after ${retry.maxAttempts} attempts")
    }
    // A response on the last attempt returns above, so a failed last attempt ends here with its
    // IOException.
    throw lastConnectError!!
}

/**
 * Executes an OkHttp call in a child coroutine so coroutine cancellation can return control to
 * the caller while OkHttp's blocking call unwinds. On cancellation, the call is cancelled and the
 * response is closed if the call still completes later.
 */
private suspend fun OkHttpClient.executeCall(
    request: Request,
    timeoutMs: Long?,
): Response {
    val call = newCall(request.withFreshConnectionState())
    timeoutMs?.let { call.timeout().timeout(it, TimeUnit.MILLISECONDS) }
    return coroutineScope {
        // execute() blocks, so it runs in a child coroutine and this coroutine waits on await().
        val execution = async { call.execute() }
        try {
            execution.await()
        } catch (e: CancellationException) {
            // Cancelling the call unblocks execute(). If it had already produced a response, it is
            // closed because nothing will read it.
            call.cancel()
            execution.invokeOnCompletion { failure ->
                if (failure == null) runCatching { execution.getCompleted().close() }
            }
            throw e
        }
    }
}

private suspend fun delayBeforeRetry(
    retry: RetryStrategy,
    attempt: Int,
    responseCode: Int? = null,
    retryAfterMs: Long? = null,
) {
    val delayMs = calculateDelay(strategy = retry, attempt = attempt, retryAfterMs = retryAfterMs)
    val reason = responseCode?.let { "HTTP $it" } ?: "error"
    // attempt is the 0-based index of the try that just failed, so the next try's 1-based number
    // is attempt + 2. After index 0 with 3 attempts, this logs "Attempt 2/3".
    logger.d("Attempt ${attempt + 2}/${retry.maxAttempts} after $reason, waiting ${delayMs}ms")
    delay(delayMs)
}

/**
 * Resolves the wait (ms) before the next attempt, given the attempt index (0-based) and an
 * optional server-supplied [retryAfterMs] hint, which takes precedence when present.
 */
private fun calculateDelay(strategy: RetryStrategy, attempt: Int, retryAfterMs: Long? = null): Long {
    // A server Retry-After value replaces the strategy delay and gets no jitter.
    if (retryAfterMs != null) return retryAfterMs
    return when (strategy) {
        is RetryStrategy.Constant -> {
            // Random.nextLong(bound) needs a positive bound; jitter falls in [0, randomizationMs).
            val jitter = if (strategy.randomizationMs > 0) Random.nextLong(strategy.randomizationMs) else 0L
            strategy.delayMs + jitter
        }

        is RetryStrategy.Exponential -> {
            // With base 500 and attempt 3, this gives 500 * 8 = 4000, which is then capped at
            // maxDelayMs.
            val exponential = strategy.baseDelayMs * 2.0.pow(attempt).toLong()
            val capped = minOf(exponential, strategy.maxDelayMs)
            // The +1 keeps the bound positive when capped is under 10. For capped 4000, jitter is
            // 0..400.
            val jitter = Random.nextLong(capped / EXPONENTIAL_JITTER_DIVISOR + 1)
            capped + jitter
        }

        is RetryStrategy.None -> 0L
    }
}

private val logger: CloudXLogger = CXLogger.forComponent("HttpRetry")

private const val EXPONENTIAL_JITTER_DIVISOR = 10
private const val MAX_RETRY_AFTER_MS = 30_000L

/**
 * Parse `Retry-After` header. Returns the requested delay in milliseconds (capped to 30s by
 * [MAX_RETRY_AFTER_MS]), or null if the header is absent or unparseable. Only the delay-seconds
 * form is supported; HTTP-date values are treated as unparseable.
 */
private fun parseRetryAfter(response: Response): Long? {
    val retryAfter = response.header("Retry-After") ?: return null
    // The value is in seconds: "5" gives 5000 and "120" is capped to 30000. An HTTP-date fails
    // toLongOrNull and yields null.
    return retryAfter.toLongOrNull()?.let { seconds -> minOf(seconds * 1_000, MAX_RETRY_AFTER_MS) }?.also {
        logger.d("Using Retry-After header: ${retryAfter}s")
    } ?: run {
        logger.d("Ignoring unparseable Retry-After: $retryAfter")
        null
    }
}
