package co.gartelor.bridge.internal

import co.gartelor.sdk.api.Gartelor
import co.gartelor.sdk.api.GartelorTrackingEventType

/**
 * Tracks promo click events.
 *
 * The promo ID is converted with [PromoIdFormatter.format] before it is tracked.
 *
 * @param promoId The promo identifier.
 */
internal class PromoClickTracker(
    private val promoId: Int,
) {
    /**
     * Records a promo click event.
     */
    suspend fun track() {
        // The tracked event carries the formatted ID, not the raw Int.
        val formattedPromoId = PromoIdFormatter.format(promoId)
        Gartelor.trackEvent(GartelorTrackingEventType.PromoClick(formattedPromoId))
    }
}
