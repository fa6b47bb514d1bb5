package co.gartelor.internal

import java.io.IOException

/**
 * A backend answer with a status other than 2xx. [path] and [timestamp] are set by the
 * [NetworkClient] that received it.
 */
internal open class ErrorResponse(
    val statusCode: Int,
    message: String,
    val retryable: Boolean,
    val retryAfterSeconds: Int?,
    val detail: String?,
    val code: String?,
) : IOException(message) {
    var path: String? = null
    var timestamp: String? = null
}

internal typealias RetryAfterException = ErrorResponse
internal typealias HttpStatusException = ErrorResponse
internal typealias ApiException = ErrorResponse

/** A connection-level failure (no answer from the backend); mapApiErrors wraps these. */
internal typealias OfflineException = WrappedException
internal typealias TransientFetchException = WrappedException

/** A 2xx answer whose body could not be decoded. */
internal typealias DecodingException = ResponseParseException
internal typealias NetworkException = ResponseParseException
