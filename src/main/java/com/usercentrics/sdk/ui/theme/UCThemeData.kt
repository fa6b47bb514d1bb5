/*
 * Holds the colors and flags the UI reads; every field has a default, so UCThemeData() gives the
 * stock palette, a visible language switcher and no button height.
 */
package com.usercentrics.sdk.ui.theme

import android.graphics.Color

internal data class UCColorPalette(
    val text: Int = Color.parseColor("#303030"),
    val link: Int = Color.parseColor("#1C5FD6"),
    val cardBackground: Int = Color.parseColor("#F2F2F2"),
    val tabsBorderColor: Int = Color.parseColor("#D0D0D0"),
)

/**
 * A null button height leaves the views' own default (48dp).
 */
internal data class UCThemeData(
    val colorPalette: UCColorPalette = UCColorPalette(),
    val hideLanguageSwitcher: Boolean = false,
    val buttonHeightDp: Int? = null,
)
