package co.gartelor.bridge.internal

import co.gartelor.sdk.api.Gartelor
import co.gartelor.sdk.api.GartelorTrackingEventType

/**
 * Tracks show events for the popup surface.
 *
 * This tracker records when a popup is displayed to the user.
 */
internal object PopupShowTracker {
    /**
     * Records a popup show event.
     */
    suspend fun track() {
        // Suspends, so it must be called from a coroutine. It records one show event per call.
        Gartelor.trackEvent(GartelorTrackingEventType.PopupShow)
    }
}
