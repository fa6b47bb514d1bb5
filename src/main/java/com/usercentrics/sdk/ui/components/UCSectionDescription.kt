/*
 * Text view for a section description, padded with card margins at start, top and end but none at
 * the bottom; style applies body text styling and bind sets the text from the model.
 */
package com.usercentrics.sdk.ui.components

import android.content.Context
import android.util.AttributeSet
import com.usercentrics.sdk.ui.R
import com.usercentrics.sdk.ui.components.cards.UCSectionDescriptionPM
import com.usercentrics.sdk.ui.theme.UCThemeData

internal class UCSectionDescription @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : UCTextView(context, attrs, defStyleAttr) {

    init {
        // getDimension returns pixels as a float and toInt truncates, so 12.75 becomes 12.
        val sideMargin = context.resources.getDimension(R.dimen.ucCardHorizontalMargin).toInt()
        val verticalMargin = context.resources.getDimension(R.dimen.ucCardVerticalMargin).toInt()

        setPaddingRelative(
            sideMargin,
            verticalMargin,
            sideMargin,
            0
        )
    }

    fun style(theme: UCThemeData) {
        styleBody(theme)
    }

    fun bind(model: UCSectionDescriptionPM) {
        text = model.description
    }
}
