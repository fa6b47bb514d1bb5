/*
 * Logs an info message under Gartelor.Linking saying the user cancelled linking.
 */
package co.gartelor.internal

import co.gartelor.sdk.api.Gartelor
import co.gartelor.sdk.api.info

object LinkingCancelledLogger : () -> Unit {
    override fun invoke() {
        Gartelor.logger.info("Gartelor.Linking", "Linking cancelled by user")
    }
}
