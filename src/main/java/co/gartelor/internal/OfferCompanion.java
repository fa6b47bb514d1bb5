/*
 * Returns the shared OfferSerializer instance as the serializer for Offer.
 */
package co.gartelor.internal;

import kotlinx.serialization.KSerializer;

public final class OfferCompanion {
    public KSerializer<Offer> serializer() {
        return OfferSerializer.INSTANCE;
    }
}
