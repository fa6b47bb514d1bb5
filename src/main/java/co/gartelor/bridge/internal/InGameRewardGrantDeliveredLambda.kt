/*
 * Reports a delivered in-game reward grant by wrapping its grantId in the matching tracking event.
 */
package co.gartelor.bridge.internal

import co.gartelor.sdk.api.Gartelor
import co.gartelor.sdk.api.GartelorTrackingEventType

internal suspend fun trackInGameRewardGrantDelivered(grantId: String) {
    Gartelor.trackEvent(GartelorTrackingEventType.InGameRewardGrantDelivered(grantId))
}
