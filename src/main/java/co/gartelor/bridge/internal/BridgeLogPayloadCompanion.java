/*
 * Gives callers the shared BridgeLogPayloadSerializer instance through serializer().
 */
package co.gartelor.bridge.internal;

import kotlinx.serialization.KSerializer;

public final class BridgeLogPayloadCompanion {
    public final KSerializer<BridgeLogPayload> serializer() {
        return BridgeLogPayloadSerializer.INSTANCE;
    }

    public BridgeLogPayloadCompanion() {
    }
}
