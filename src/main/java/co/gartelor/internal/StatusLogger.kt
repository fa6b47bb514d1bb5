package co.gartelor.internal

import co.gartelor.sdk.api.Gartelor
import co.gartelor.sdk.api.info

/**
 * Status listener: each status change writes one info line tagged Gartelor.Lifecycle.
 */
internal object StatusLogger : ((co.gartelor.sdk.api.GartelorStatus) -> kotlin.Unit) {
    override fun invoke(status: co.gartelor.sdk.api.GartelorStatus) {
        logStatus(status)
    }

    private fun logStatus(status: co.gartelor.sdk.api.GartelorStatus) {
        Gartelor.logger.info("Gartelor.Lifecycle", "Status changed: " + status)
    }

}
