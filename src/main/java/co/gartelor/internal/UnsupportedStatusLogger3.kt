package co.gartelor.internal

import co.gartelor.sdk.api.warning

class UnsupportedStatusLogger3(private val owner: SdkCore) : () -> Unit {
    /**
     * Only logs the warning; no status is changed here.
     */
    override fun invoke() {
        warning(
            owner.logger,
            "Gartelor.Linking",
            "Unknown link availability status received; treating as NotAvailable",
        )
    }
}
