package co.gartelor.bridge.internal

import co.gartelor.sdk.api.Gartelor
import co.gartelor.sdk.api.GartelorTrackingEventType

/**
 * Tracks CTA click events for the popup surface.
 *
 * This tracker records when a user clicks on the CTA from a popup.
 */
internal object PopupCtaClickTracker {
    /**
     * Records a CTA click event.
     */
    suspend fun track() {
        // Suspends, so it must be called from a coroutine. Each call records one event and nothing
        // is deduplicated.
        Gartelor.trackEvent(GartelorTrackingEventType.PopupCtaClick)
    }
}
