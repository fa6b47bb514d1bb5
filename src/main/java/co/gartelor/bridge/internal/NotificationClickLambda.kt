/*
 * Records a click on one notification by sending a NotificationClick tracking event with its id.
 */
package co.gartelor.bridge.internal

import co.gartelor.sdk.api.Gartelor
import co.gartelor.sdk.api.GartelorTrackingEventType

internal suspend fun trackNotificationClick(notificationId: String) {
    Gartelor.trackEvent(GartelorTrackingEventType.NotificationClick(notificationId))
}
