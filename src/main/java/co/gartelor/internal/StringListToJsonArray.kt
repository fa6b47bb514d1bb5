/*
 * Callback that fills a JsonArrayBuilder with the source's mmp entries, one JSON primitive each,
 * in iteration order.
 */
package co.gartelor.internal

import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.JsonPrimitive

internal class StringListToJsonArray(private val source: SessionStart): (JsonArrayBuilder) -> Unit {
    override fun invoke(builder: JsonArrayBuilder) {
        source.mmp.forEach {
            builder.add(JsonPrimitive(it))
        }
    }
}
