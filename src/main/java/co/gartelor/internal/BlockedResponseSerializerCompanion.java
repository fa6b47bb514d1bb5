/*
 * Hands out the shared BlockedResponseSerializer instance as the KSerializer for BlockedState.
 */
package co.gartelor.internal;

import kotlinx.serialization.KSerializer;

public final class BlockedResponseSerializerCompanion {
    public final KSerializer<BlockedState> serializer() {
        return BlockedResponseSerializer.instance;
    }
}
