/*
 * Returns the shared AlIDConfigSerializer instance as the serializer for AlIDConfig.
 */
package co.gartelor.internal;

import kotlinx.serialization.KSerializer;

public final class AlIDConfigCompanion {
    public KSerializer<AlIDConfig> serializer() {
        return AlIDConfigSerializer.INSTANCE;
    }
}
