/*
 * Holds a pair of long counts, value and target, as an immutable kotlinx.serialization model with
 * equality, hashing and a readable string over both fields. One constructor takes the two values
 * directly. The other also takes a presence mask from decoding and throws unless both low bits are
 * set.
 */
package co.gartelor.bridge.internal;

import kotlinx.serialization.Serializable;
import kotlinx.serialization.internal.PluginExceptionsKt;

@Serializable
public final class BridgeTaskProgressResponse {
    public static final BridgeTaskProgressResponseCompanion Companion = new BridgeTaskProgressResponseCompanion();
    public final long target;
    public final long value;

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof BridgeTaskProgressResponse)) {
            return false;
        }
        BridgeTaskProgressResponse bridgeTaskProgressResponse = (BridgeTaskProgressResponse) other;
        return this.value == bridgeTaskProgressResponse.value && this.target == bridgeTaskProgressResponse.target;
    }

    @Override
    public final int hashCode() {
        // Example: value 2 and target 5 give 2 * 31 + 5 = 67, since Long.hashCode of a small
        // non-negative long is the number itself.
        return (Long.hashCode(this.value) * 31) + Long.hashCode(this.target);
    }

    @Override
    public final String toString() {
        return "BridgeTaskProgressResponse(value=" + this.value + ", target=" + this.target + ')';
    }

    /**
     * Arguments come value first, then target, the reverse of the field declarations.
     */
    public BridgeTaskProgressResponse(long value, long target) {
        this.value = value;
        this.target = target;
    }

    // Used by the deserializer; both elements are required
    public BridgeTaskProgressResponse(int seenMask, long value, long target) {
        if (3 != (seenMask & 3)) {
            PluginExceptionsKt.throwMissingFieldException(seenMask, 3, BridgeTaskProgressResponseSerializer.descriptor);
        }
        this.value = value;
        this.target = target;
    }
}
