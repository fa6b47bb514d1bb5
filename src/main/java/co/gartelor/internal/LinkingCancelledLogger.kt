package co.gartelor.internal

import co.gartelor.sdk.api.Gartelor
import co.gartelor.sdk.api.info

object LinkingCancelledLogger : () -> Unit {
    override fun invoke() {
        // User cancellation is logged at info level, not as a warning or error.
        info(Gartelor.logger, "Gartelor.Linking", "Linking cancelled by user")
    }
}
