/*
 * Suspending helper that records a PromoLoad tracking event for the given promo id.
 */
package co.gartelor.bridge.internal

import co.gartelor.sdk.api.Gartelor
import co.gartelor.sdk.api.GartelorTrackingEventType

suspend fun trackPromoLoad(promoId: String) {
    Gartelor.trackEvent(GartelorTrackingEventType.PromoLoad(promoId))
}
