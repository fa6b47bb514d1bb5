/*
 * Card view with a title, a description and one button that flips a local opt-out flag. The layout
 * is inflated on construction, style applies theme colors and body text styling, and bind fills
 * the text from the model and wires the button. Each click reports the new flag through the
 * model's onToggleAll callback, and the button label is refreshed after every change.
 */
package com.usercentrics.sdk.ui.components

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import androidx.constraintlayout.widget.ConstraintLayout
import com.usercentrics.sdk.ui.R
import com.usercentrics.sdk.ui.components.cards.UCExemptActionPM
import com.usercentrics.sdk.ui.components.cards.getCardBackground
import com.usercentrics.sdk.ui.theme.UCThemeData

internal class UCExemptAction @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Reset from the model on each bind, then flipped on every click.
     */
    private var isOptedOut = false

    /**
     * Lazy because the child views exist only after the init block inflates the layout.
     */
    private val ucExemptActionTitle: UCTextView by lazy { findViewById<UCTextView>(R.id.ucExemptActionTitle) }
    private val ucExemptActionDescription: UCTextView by lazy { findViewById<UCTextView>(R.id.ucExemptActionDescription) }
    private val ucExemptActionButton: UCButton by lazy { findViewById<UCButton>(R.id.ucExemptActionButton) }

    init {
        LayoutInflater.from(context).inflate(R.layout.uc_exempt_action, this)
    }

    fun style(theme: UCThemeData) {
        with(theme.colorPalette) {
            background = getCardBackground(context)
        }

        ucExemptActionTitle.styleBody(theme, true)
        ucExemptActionDescription.styleBody(theme)
    }

    fun bind(model: UCExemptActionPM) {
        ucExemptActionTitle.text = model.title
        ucExemptActionDescription.text = model.description
        isOptedOut = model.initialOptedOut
        updateButtonLabel()

        ucExemptActionButton.setOnClickListener {
            // Flip before notifying so the callback gets the new state: false becomes true,
            // onToggleAll(true) runs, and the label then shows the opt-in text.
            isOptedOut = !isOptedOut
            model.onToggleAll(isOptedOut)
            updateButtonLabel()
        }
    }

    private fun updateButtonLabel() {
        ucExemptActionButton.text = if (isOptedOut) {
            OPT_IN_ALL_LABEL_PLACEHOLDER
        } else {
            OPT_OUT_ALL_LABEL_PLACEHOLDER
        }
    }

    companion object {
        private const val OPT_OUT_ALL_LABEL_PLACEHOLDER = "Opt out all"
        private const val OPT_IN_ALL_LABEL_PLACEHOLDER = "Opt in all"
    }
}
