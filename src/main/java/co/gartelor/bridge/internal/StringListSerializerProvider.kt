/*
 * Returns a new ArrayListSerializer over StringSerializer on each invoke, exposed only as
 * KSerializer<*>, so callers must cast it to rely on its element type.
 */
package co.gartelor.bridge.internal

import kotlinx.serialization.KSerializer
import kotlinx.serialization.internal.ArrayListSerializer
import kotlinx.serialization.internal.StringSerializer

/** Provider function for ArrayListSerializer<String>. */
internal object StringListSerializerProvider : () -> KSerializer<*> {
    override fun invoke(): KSerializer<*> = ArrayListSerializer(StringSerializer)
}
