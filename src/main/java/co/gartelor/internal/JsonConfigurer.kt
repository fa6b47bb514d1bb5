package co.gartelor.internal

import kotlinx.serialization.json.JsonBuilder

/**
 * Json builder configuration that ignores unknown keys.
 */
internal object JsonConfigurer : (JsonBuilder) -> Unit {
    override fun invoke(builder: JsonBuilder) {
        // Response keys with no matching property are skipped instead of failing the decode.
        builder.ignoreUnknownKeys = true
    }
}
