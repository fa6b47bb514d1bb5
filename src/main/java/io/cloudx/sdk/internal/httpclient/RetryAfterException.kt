package io.cloudx.sdk.internal.httpclient

/**
 * Signals that the server asked to retry later; [delayMs] carries the Retry-After duration.
 */
internal class RetryAfterException(val delayMs: Long) : Exception("Retry-After ${delayMs}ms") {
    // No stack trace is captured for this exception.
    override fun fillInStackTrace(): Throwable = this
}
