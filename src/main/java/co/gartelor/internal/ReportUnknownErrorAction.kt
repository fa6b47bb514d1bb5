/*
 * Reports a new GartelorError.UnknownError through Gartelor.invokeOnError.
 */
package co.gartelor.internal

import co.gartelor.sdk.api.Gartelor
import co.gartelor.sdk.api.GartelorError

suspend fun reportUnknownError() {
    Gartelor.invokeOnError(GartelorError.UnknownError())
}
