/*
 * Each invocation hands this fixed notification list to Gartelor.onNotifications.
 */
package co.gartelor.internal

import co.gartelor.sdk.api.Gartelor
import co.gartelor.sdk.api.GartelorNotification

internal class NotificationsDispatcher(private val notifications: List<GartelorNotification>) : () -> Unit {
    override fun invoke() = Gartelor.onNotifications(notifications)
}
