package co.gartelor.internal

import co.gartelor.sdk.api.GartelorError
import java.io.EOFException
import java.io.IOException
import java.net.ProtocolException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLException

/**
 * Runs [block] and maps exceptions it throws to structured [GartelorError] types.
 *
 * Cancellation is rethrown. A [RetryAfterException] becomes an [GartelorError.ApiError],
 * low-level connection failures are wrapped in [WrappedException], other I/O failures
 * become an [GartelorError.NetworkError] and everything else an [GartelorError.UnknownError].
 */
internal suspend inline fun <T> mapApiErrors(
	crossinline block: suspend () -> T
): Result<T> =
	try {
		// CancellationException is caught first and rethrown so coroutine cancellation propagates
		// instead of becoming a failed Result.
		Result.success(block())
	} catch (e: CancellationException) {
		throw e
	} catch (e: Exception) {
		// A null exception message becomes an empty string, so the error models never receive
		// null.
		val message = e.message ?: ""
		// initCause throws if a cause is already set, so the original exception is attached only
		// when none is present.
		Result.failure(
			(
				if (e is RetryAfterException) {
					// 429/5xx get a fixed user-facing message
					GartelorError.ApiError(
						statusCode = e.statusCode,
						path = e.path ?: "",
						message = if (e.statusCode == 429) {
							"Too many requests. Please try again later."
						} else if (e.statusCode >= 500) {
							"Server error. Please try again later."
						} else {
							// Statuses below 500 other than 429 keep the exception's own message.
							message
						},
						timestamp = e.timestamp ?: ""
					)
				} else if (e is NetworkException) {
					GartelorError.UnknownError()
				} else {
					// The specific socket, SSL, EOF and protocol types are all IOException
					// subtypes, so they must be matched before the IOException branch.
					when (e) {
						is SocketTimeoutException,
						is UnknownHostException,
						is SocketException,
						is SSLException,
						is EOFException,
						is ProtocolException -> WrappedException(e)
						is IOException -> GartelorError.NetworkError(
							message = message,
						)
						else -> GartelorError.UnknownError()
					}
				}
			).also { if (it.cause == null) it.initCause(e) }
		)
	}

/** The error the app's callbacks receive for a failure from [mapApiErrors] (which leaves only
 *  connection failures, as [WrappedException], outside [GartelorError]). */
internal fun toGartelorError(e: Throwable): GartelorError =
	e as? GartelorError ?: GartelorError.NetworkError(message = e.message ?: "").also { it.initCause(e) }
