package io.cloudx.sdk

import java.io.IOException
import java.net.SocketTimeoutException
import kotlinx.coroutines.TimeoutCancellationException

/** An SDK error: its [code], an optional [message] and the [cause] behind it. */
class CloudXError(
    val code: CloudXErrorCode,
    val message: String? = null,
    val cause: Throwable? = null,
) {
    /** The code's name and int, then the message, for logs and callbacks. */
    val formattedMessage: String
        get() = "${code.name} (${code.code})" + (message ?: code.description).let { ": $it" }

    override fun toString(): String = "CloudXError($formattedMessage)"
}

fun CloudXErrorCode.toCloudXError(message: String? = null, cause: Throwable? = null): CloudXError =
    CloudXError(this, message, cause)

/** A thrown exception as an error: timeouts and I/O as network errors, the rest internal. */
fun Throwable.toCloudXError(message: String? = null): CloudXError {
    val code = when (this) {
        is SocketTimeoutException, is TimeoutCancellationException -> CloudXErrorCode.NETWORK_TIMEOUT
        is IOException -> CloudXErrorCode.NETWORK_ERROR
        else -> CloudXErrorCode.INTERNAL_ERROR
    }
    return CloudXError(code, message ?: this.message ?: javaClass.simpleName, this)
}
