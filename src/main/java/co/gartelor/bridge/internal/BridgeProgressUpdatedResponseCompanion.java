/*
 * Gives callers the shared BridgeProgressUpdatedResponseSerializer instance for
 * BridgeProgressUpdatedResponse through serializer().
 */
package co.gartelor.bridge.internal;

import kotlinx.serialization.KSerializer;

public final class BridgeProgressUpdatedResponseCompanion {
    public final KSerializer<BridgeProgressUpdatedResponse> serializer() {
        return BridgeProgressUpdatedResponseSerializer.INSTANCE;
    }

    public BridgeProgressUpdatedResponseCompanion() {
    }
}
