package co.gartelor.internal

import co.gartelor.sdk.api.warning

/**
 * Log the unmapped-wire-value warning for unknown status responses.
 */
internal class UnsupportedStatusLogger2(private val core: SdkCore) : kotlin.jvm.functions.Function0<kotlin.Unit> {
    override fun invoke() {
        // Only logs; the status that is produced is not changed here.
        core.logger.warning("Gartelor.Linking", "Unknown link availability status received; treating as NotAvailable")
    }
}
