/*
 * Each call returns a new list serializer whose elements are handled by TrackingEventSerializer.
 */
package co.gartelor.internal

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer

internal object ArrayListSerializerProvider : () -> KSerializer<*> {
    override fun invoke(): KSerializer<*> = ListSerializer(TrackingEventSerializer)
}
