/*
 * Acts as a function object that returns a kotlinx.serialization serializer for List<String>,
 * built from the String serializer.
 */
package co.gartelor.internal

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer

internal object StringListSerializerProvider : (() -> KSerializer<List<String>>) {
    override fun invoke(): KSerializer<List<String>> = ListSerializer(String.serializer())
}
