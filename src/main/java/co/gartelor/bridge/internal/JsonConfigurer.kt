/*
 * Bridge Json settings: unknown keys are skipped when decoding, and default values are written
 * when encoding.
 */
package co.gartelor.bridge.internal

import kotlinx.serialization.json.JsonBuilder

internal val JsonConfigurer: JsonBuilder.() -> Unit = {
    ignoreUnknownKeys = true
    encodeDefaults = true
}
