package com.usercentrics.sdk.ui.extensions

import android.content.Context
import android.view.View

internal fun Int.dpToPx(context: Context): Int = (this * context.resources.displayMetrics.density + 0.5f).toInt()

internal fun Float.dpToPx(context: Context): Float = this * context.resources.displayMetrics.density

/**
 * The label comes already localized from the settings; a null label leaves the description unset.
 */
internal fun View.setLocalizedContentDescription(label: String?) {
    if (label != null) contentDescription = label
}
