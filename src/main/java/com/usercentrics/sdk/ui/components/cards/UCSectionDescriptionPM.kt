/*
 * Card model that carries only a description string, bound by the section description view.
 */
package com.usercentrics.sdk.ui.components.cards

internal data class UCSectionDescriptionPM(
    val description: String
) : UCCardComponent()
