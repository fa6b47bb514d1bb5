/*
 * Builds a callback that logs a fixed warning under the Gartelor.Linking tag.
 */
package co.gartelor.internal

import co.gartelor.sdk.api.warning

internal fun unsupportedStatusLogger(owner: SdkCore): () -> Unit {
    return {
        owner.logger.warning("Gartelor.Linking",
            "Unknown link availability status received; treating as NotAvailable",
        )
    }
}
