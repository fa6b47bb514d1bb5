package com.usercentrics.sdk.ui.components.cards

/**
 * onToggleAll receives true when the user opts out of all, false when they opt in again.
 */
internal data class UCExemptActionPM(
    val title: String,
    val description: String,
    val initialOptedOut: Boolean,
    val onToggleAll: (Boolean) -> Unit,
)
