/*
 * Returns the single shared BridgeLinkCompletedResponseSerializer instance as the
 * kotlinx.serialization serializer for BridgeLinkCompletedResponse.
 */
package co.gartelor.bridge.internal;

import kotlinx.serialization.KSerializer;

public final class BridgeLinkCompletedResponseCompanion {
    public final KSerializer<BridgeLinkCompletedResponse> serializer() {
        return BridgeLinkCompletedResponseSerializer.INSTANCE;
    }
}
