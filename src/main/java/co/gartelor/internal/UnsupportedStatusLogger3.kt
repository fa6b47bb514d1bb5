/*
 * Warns under Gartelor.Linking that an unknown link availability status will be treated as
 * NotAvailable.
 */
package co.gartelor.internal

import co.gartelor.sdk.api.warning

internal class UnsupportedStatusLogger3(private val owner: SdkCore) : () -> Unit {
    override fun invoke() {
        owner.logger.warning("Gartelor.Linking",
            "Unknown link availability status received; treating as NotAvailable",
        )
    }
}
