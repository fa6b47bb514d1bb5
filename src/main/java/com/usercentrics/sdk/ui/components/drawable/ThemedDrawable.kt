/*
 * Loads the header bar's language and close icons and tints them with the theme's text color.
 */
package com.usercentrics.sdk.ui.components.drawable

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import com.usercentrics.sdk.ui.R
import com.usercentrics.sdk.ui.theme.UCThemeData

internal object ThemedDrawable {
    /**
     * mutate() gives this drawable its own state, so tinting it doesn't tint other users of the
     * same resource.
     */
    fun getLanguageIcon(context: Context): Drawable? =
        ContextCompat.getDrawable(context, R.drawable.uc_ic_language)?.mutate()

    fun getCloseIcon(context: Context): Drawable? =
        ContextCompat.getDrawable(context, R.drawable.uc_ic_close)?.mutate()

    fun styleIcon(drawable: Drawable, theme: UCThemeData) {
        drawable.setTint(theme.colorPalette.text)
    }
}
