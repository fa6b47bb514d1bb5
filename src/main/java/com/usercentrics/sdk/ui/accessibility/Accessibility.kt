package com.usercentrics.sdk.ui.accessibility

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.view.View
import com.usercentrics.sdk.ui.extensions.dpToPx

private const val MIN_TOUCH_TARGET_DP = 48

/**
 * Makes the view at least 48dp square and reachable by keyboard and switch access.
 */
internal fun View.accessibleTouchTarget() {
    minimumWidth = MIN_TOUCH_TARGET_DP.dpToPx(context)
    minimumHeight = MIN_TOUCH_TARGET_DP.dpToPx(context)
    isFocusable = true
}

/**
 * Draws a ring over the view while it has focus.
 */
internal fun View.applyFocusRingForeground() {
    foreground = StateListDrawable().apply {
        addState(
            intArrayOf(android.R.attr.state_focused),
            GradientDrawable().apply { setStroke(2.dpToPx(context), Color.parseColor("#1C5FD6")) }
        )
    }
}
