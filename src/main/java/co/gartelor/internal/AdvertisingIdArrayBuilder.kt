/*
 * Adds each advertising ID from the collected identifiers to a JSON array as a JSON primitive, in
 * the collection's iteration order, so an empty collection leaves the array empty.
 */
package co.gartelor.internal

import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.JsonPrimitive

internal class AdvertisingIdArrayBuilder(
    private val collection: CollectedIdentifiers,
) : (JsonArrayBuilder) -> Unit {
    override fun invoke(builder: JsonArrayBuilder) {
        for (id in collection.advertisingIds) builder.add(JsonPrimitive(id))
    }
}
