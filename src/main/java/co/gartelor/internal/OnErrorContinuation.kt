/*
 * Reports a generic UnknownError through Gartelor.invokeOnError and returns that call's result.
 */
package co.gartelor.internal

import co.gartelor.sdk.api.Gartelor
import co.gartelor.sdk.api.GartelorError

class OnErrorContinuation {
    suspend fun run(): Result<Any?> =
        Gartelor.invokeOnError(GartelorError.UnknownError())
}
