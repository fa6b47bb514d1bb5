/*
 * Logs a linking failure as an error, using the error's string form.
 */
package co.gartelor.internal

import co.gartelor.sdk.api.Gartelor
import co.gartelor.sdk.api.GartelorError
import co.gartelor.sdk.api.error

internal val logLinkingError: (GartelorError) -> Unit = { e ->
    Gartelor.logger.error("Gartelor.Linking", "Linking failed: $e")
}
