/*
 * Gives callers the shared BridgeProgressResponseSerializer instance for BridgeProgressResponse
 * through serializer().
 */
package co.gartelor.bridge.internal;

import kotlinx.serialization.KSerializer;

public final class BridgeProgressResponseCompanion {
    public final KSerializer<BridgeProgressResponse> serializer() {
        return BridgeProgressResponseSerializer.INSTANCE;
    }

    public BridgeProgressResponseCompanion() {
    }
}
