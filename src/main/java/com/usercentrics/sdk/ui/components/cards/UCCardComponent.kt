/*
 * Declares the card row base type and the card background: a filled rectangle with 8dp rounded
 * corners and a 1dp border, both colors taken from the palette.
 */
package com.usercentrics.sdk.ui.components.cards

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import com.usercentrics.sdk.ui.extensions.dpToPx
import com.usercentrics.sdk.ui.theme.UCColorPalette

/**
 * The model of one row of the second layer's list.
 */
internal abstract class UCCardComponent

internal fun UCColorPalette.getCardBackground(context: Context): Drawable = GradientDrawable().apply {
    setColor(cardBackground)
    setStroke(1.dpToPx(context), tabsBorderColor)
    cornerRadius = 8f.dpToPx(context)
}
