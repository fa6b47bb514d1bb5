/*
 * Logs how many notifications a poll returned, under the Gartelor.Poll tag.
 */
package co.gartelor.internal

import co.gartelor.sdk.api.Gartelor
import co.gartelor.sdk.api.debug

internal val NotificationsLogger: (List<*>) -> Unit = { notifications ->
    Gartelor.logger.debug("Gartelor.Poll", "Notifications received: ${notifications.size}")
}
