package com.usercentrics.sdk.unity

import kotlinx.serialization.json.Json

/**
 * The JSON that goes to and comes from Unity. Keys that the Kotlin side doesn't know are skipped,
 * and default values are written, so Unity always sees every field.
 */
class UnityJsonParser {
    val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }
}
