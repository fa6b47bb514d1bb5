/*
 * Logs a warning when the link availability status is not recognised.
 */
package co.gartelor.internal

import co.gartelor.sdk.api.warning

internal fun SdkCore.logUnsupportedStatus() {
    logger.warning("Gartelor.Linking", "Unknown link availability status received; treating as NotAvailable")
}
