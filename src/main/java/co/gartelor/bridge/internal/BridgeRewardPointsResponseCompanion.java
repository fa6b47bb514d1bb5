/*
 * Gives callers AmountSerializer.INSTANCE, the serializer for BridgeRewardPointsResponse, through
 * serializer().
 */
package co.gartelor.bridge.internal;

import kotlinx.serialization.KSerializer;

public final class BridgeRewardPointsResponseCompanion {
    public final KSerializer<BridgeRewardPointsResponse> serializer() {
        return AmountSerializer.INSTANCE;
    }

    public BridgeRewardPointsResponseCompanion() {
    }
}
