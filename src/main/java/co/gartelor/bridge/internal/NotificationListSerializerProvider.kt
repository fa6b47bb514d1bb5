/*
 * Builds a fresh list serializer on each call, using NotificationItemSerializer.INSTANCE for every
 * element, returned untyped as KSerializer<*>.
 */
package co.gartelor.bridge.internal

import kotlinx.serialization.KSerializer
import kotlinx.serialization.internal.ArrayListSerializer

internal object NotificationListSerializerProvider : () -> KSerializer<*> {
    override fun invoke(): KSerializer<*> = ArrayListSerializer(NotificationItemSerializer.INSTANCE)
}
