/*
 * Returns the single ErrorResponseSerializer instance as the KSerializer for ErrorResponse values.
 */
package co.gartelor.internal;

import kotlinx.serialization.KSerializer;

public final class ErrorResponseCompanion {
    public final KSerializer<ErrorResponse> serializer() {
        return ErrorResponseSerializer.INSTANCE;
    }
}
