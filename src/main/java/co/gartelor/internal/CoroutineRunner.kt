package co.gartelor.internal

/** Runs a backend call and returns its outcome as a Result, rethrowing cancellation. */
internal object CoroutineRunner {
    suspend inline fun <T> run(crossinline block: suspend () -> T): Result<T> = mapApiErrors(block)
}

internal suspend inline fun <T> suspendRunCatching(crossinline block: suspend () -> T): Result<T> =
    mapApiErrors(block)
