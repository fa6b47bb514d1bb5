/*
 * Defines a themed button: UCButtonSettings carries its label, type and colors, and UCButton.setup
 * applies them, builds a background that changes with state and wires the click.
 */
package com.usercentrics.sdk.ui.components

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.StateListDrawable
import android.util.AttributeSet
import android.widget.Button
import androidx.core.graphics.ColorUtils

/**
 * setup never reads the type; it only travels along with the settings.
 */
internal enum class UCButtonType {
    ACCEPT_ALL,
    SUBSCRIBE,
}

internal data class UCButtonSettings(
    val label: String,
    val type: UCButtonType,
    val backgroundColor: Int = Color.parseColor("#1C5FD6"),
    val textColor: Int = Color.WHITE,
)

internal class UCButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.buttonStyle
) : Button(context, attrs, defStyleAttr) {

    fun setup(settings: UCButtonSettings, onClick: () -> Unit) {
        text = settings.label
        isAllCaps = false
        setTextColor(settings.textColor)
        // Pressed and focused states darken the fill so they stand apart from the resting state.
        val darker = ColorUtils.blendARGB(settings.backgroundColor, Color.BLACK, 0.25f)
        // The darker fill lies a quarter of the way to black, e.g. the default #1C5FD6 becomes
        // #1547A0.
        background = StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_pressed), ColorDrawable(darker))
            addState(intArrayOf(android.R.attr.state_focused), ColorDrawable(darker))
            // The empty state set matches every state and StateListDrawable uses the first match,
            // so this entry must stay last or it would hide the darker fills.
            addState(intArrayOf(), ColorDrawable(settings.backgroundColor))
        }
        setOnClickListener { onClick() }
    }
}
