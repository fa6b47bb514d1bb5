/*
 * Builds a list serializer whose elements use TrackingEventSerializer and returns it typed only as
 * Any.
 */
package co.gartelor.internal

import kotlinx.serialization.builtins.ListSerializer

object StringListSerializerFactory : () -> Any {
    override fun invoke(): Any = ListSerializer(TrackingEventSerializer)
}
