/*
 * Adds each vendor ID from the collected identifiers to a JSON array as a JSON primitive, in the
 * collection's iteration order.
 */
package co.gartelor.internal

import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.JsonPrimitive

internal class VendorIdArrayBuilder(
    private val collection: CollectedIdentifiers,
) : (JsonArrayBuilder) -> Unit {
    override fun invoke(builder: JsonArrayBuilder) {
        for (id in collection.vendorIds) builder.add(JsonPrimitive(id))
    }
}
