/*
 * Returns OpportunisticIdCollectionSerializer.INSTANCE as the KSerializer for
 * OpportunisticIdCollection values.
 */
package co.gartelor.internal;

import kotlinx.serialization.KSerializer;

public final class OpportunisticIdsCompanion {
    public final KSerializer<OpportunisticIdCollection> serializer() {
        return OpportunisticIdCollectionSerializer.INSTANCE;
    }
}
