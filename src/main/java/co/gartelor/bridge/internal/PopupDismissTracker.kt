package co.gartelor.bridge.internal

import co.gartelor.sdk.api.Gartelor
import co.gartelor.sdk.api.GartelorTrackingEventType

/**
 * Tracks dismiss events for the popup surface.
 *
 * This tracker records when a user dismisses a popup.
 */
internal object PopupDismissTracker {
    /**
     * Records a popup dismiss event.
     */
    suspend fun track() {
        // Suspends, so it must be called from a coroutine. Each call records one event.
        Gartelor.trackEvent(GartelorTrackingEventType.PopupDismiss)
    }
}
