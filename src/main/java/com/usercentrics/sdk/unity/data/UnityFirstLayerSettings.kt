/*
 * Serializable first-layer texts and labels; every field is a required non-null string, so
 * decoding fails when any key is missing.
 */
package com.usercentrics.sdk.unity.data

import kotlinx.serialization.Serializable

@Serializable
data class UnityFirstLayerSettings(
    val firstLayerTitle: String,
    val firstLayerDescription: String,
    val firstLayerAdditionalInfo: String,
    val firstLayerNoteResurface: String,
    val linksVendorListLinkLabel: String,
    val linksManageSettingsLabel: String,
    val labelsPurposes: String,
    val labelsFeatures: String,
    val buttonsAcceptAllLabel: String,
    val buttonsDenyAllLabel: String,
    val buttonsSaveLabel: String,
)
