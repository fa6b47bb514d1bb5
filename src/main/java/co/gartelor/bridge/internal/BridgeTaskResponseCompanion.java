/*
 * Returns the shared BridgeTaskResponseSerializer.INSTANCE as the kotlinx.serialization serializer
 * for BridgeTaskResponse.
 */
package co.gartelor.bridge.internal;

import kotlinx.serialization.KSerializer;

public final class BridgeTaskResponseCompanion {
    public final KSerializer<BridgeTaskResponse> serializer() {
        return BridgeTaskResponseSerializer.INSTANCE;
    }
}
