/*
 * Supplies, on each call, a new list serializer whose elements go through
 * BridgeTaskResponseSerializer.INSTANCE, typed only as KSerializer<*>.
 */
package co.gartelor.bridge.internal

import kotlinx.serialization.KSerializer
import kotlinx.serialization.internal.ArrayListSerializer

internal object NestedListSerializerProvider : () -> KSerializer<*> {
    override fun invoke(): KSerializer<*> = ArrayListSerializer(BridgeTaskResponseSerializer.INSTANCE)
}
