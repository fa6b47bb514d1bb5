package co.gartelor.internal

import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.JsonPrimitive

/**
 * Adds every SDK name of [compatibility] to the JSON array being built.
 */
internal class JsonArrayFiller(private val compatibility: LinkSdkCompatibility) :
    kotlin.jvm.functions.Function1<JsonArrayBuilder, kotlin.Unit> {
    override fun invoke(arr: JsonArrayBuilder) {
        // Names are added in the order of sdks; an empty list gives an empty array.
        for (sdk in compatibility.sdks) arr.add(JsonPrimitive(sdk))
    }
}
