/*
 * Decodes one GPP field update and turns its JSON value into a plain Kotlin value.
 */
package com.usercentrics.sdk.unity.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * One GPP field to set: {"sectionName":"usnat","fieldName":"SaleOptOut","value":1}. The value is
 * a JSON boolean, number, string or array of numbers.
 */
@Serializable
data class UnitySetGPPConsentArgs(
    val sectionName: String,
    val fieldName: String,
    val value: JsonElement,
) {
    /**
     * Arrays become List<Int> and throw unless every element is an integer primitive; quoted text
     * stays a string, even "1"; bare literals try boolean, then int, then text, e.g. true gives
     * true, 1 gives 1, 2.5 gives "2.5", null gives "null"; an object becomes its JSON text.
     */
    fun resolveValue(): Any = when (value) {
        is JsonArray -> value.map { it.jsonPrimitive.int }
        is JsonPrimitive -> when {
            value.isString -> value.content
            else -> value.booleanOrNull ?: value.intOrNull ?: value.content
        }
        else -> value.toString()
    }
}
