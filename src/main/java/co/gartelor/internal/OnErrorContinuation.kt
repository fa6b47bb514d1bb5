package co.gartelor.internal

import co.gartelor.sdk.api.Gartelor

class OnErrorContinuation {
    /**
     * Calls invokeOnError with null and returns its Result unchanged.
     */
    suspend fun run(): Result<Any?> =
        Gartelor.invokeOnError(null)
}
