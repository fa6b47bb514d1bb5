/*
 * Sets up a Json builder to skip unknown keys, write default values and coerce unfit input values
 * to defaults.
 */
package co.gartelor.internal

import kotlinx.serialization.json.JsonBuilder

internal object JsonConfigLambda : (JsonBuilder) -> Unit {
    override fun invoke(builder: JsonBuilder) {
        builder.ignoreUnknownKeys = true
        builder.encodeDefaults = true
        builder.coerceInputValues = true
    }
}
