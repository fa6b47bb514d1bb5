/*
 * Wraps an SDK operation's outcome as a sealed value-or-error type, with accessors that return
 * null on the other branch. Top-level helpers wrap values, errors and error codes into results.
 * Two dispatcher helpers move a suspend block to IO or to the immediate main dispatcher, and
 * another makes a random UUID string.
 */
package io.cloudx.sdk.internal.util

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.UUID

/** The outcome of an SDK operation: a value or a [CloudXError]. */
sealed class CXResult<out T> {
    data class Success<out T>(val value: T) : CXResult<T>()
    data class Failure(val error: CloudXError) : CXResult<Nothing>()

    val isSuccess: Boolean get() = this is Success

    /**
     * The safe cast gives null on a Failure; with a nullable T, a Success holding null also gives
     * null.
     */
    fun successOrNull(): T? = (this as? Success)?.value

    fun failureOrNull(): CloudXError? = (this as? Failure)?.error

    /** The value; throws when called on a failure. */
    fun requireSuccess(): T = when (this) {
        is Success -> value
        is Failure -> throw IllegalStateException("Expected success, got ${error.formattedMessage}", error.cause)
    }
}

/**
 * Wraps any receiver as a Success, including null when T is nullable.
 */
fun <T> T.toSuccess(): CXResult<T> = CXResult.Success(this)

fun CloudXError.toFailure(): CXResult<Nothing> = CXResult.Failure(this)

/**
 * Without this JVM name, this function and the CloudXError.toFailure extension would both compile
 * to a static toFailure(CloudXError) in the same class and clash.
 */
@JvmName("failureOf")
fun toFailure(error: CloudXError): CXResult<Nothing> = CXResult.Failure(error)

fun CloudXErrorCode.toFailure(message: String? = null, cause: Throwable? = null): CXResult<Nothing> =
    CXResult.Failure(toCloudXError(message, cause))

fun CXResult<*>.failureOrNull(): CloudXError? = (this as? CXResult.Failure)?.error

/**
 * Runs on Dispatchers.IO through ThreadUtils and resumes the caller's context afterwards.
 */
suspend fun <T> withIOContext(block: suspend CoroutineScope.() -> T): T = withContext(ThreadUtils.IODispatcher, block)

suspend fun <T> withMainImmediateContext(block: suspend CoroutineScope.() -> T): T =
    withContext(Dispatchers.Main.immediate, block)

fun randomUUID(): String = UUID.randomUUID().toString()
