/*
 * Serializable holder for an optional granular consent message string; a field absent from input
 * decodes as null.
 */
package com.usercentrics.sdk.v2.settings.data

import kotlinx.serialization.Serializable

@Serializable
internal data class ConsentOrPaySecondLayerSettings(
    val granularConsentMessage: String? = null
)
