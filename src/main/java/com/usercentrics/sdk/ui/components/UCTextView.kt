/*
 * Text view whose styleBody (14sp, bold on request) and styleTitle (20sp bold) both apply the
 * theme's text color through one private style helper.
 */
package com.usercentrics.sdk.ui.components

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.TextView
import com.usercentrics.sdk.ui.theme.UCThemeData

internal open class UCTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : TextView(context, attrs, defStyleAttr) {

    fun styleBody(theme: UCThemeData, isBold: Boolean = false) {
        style(theme, 14f, isBold)
    }

    fun styleTitle(theme: UCThemeData) {
        style(theme, 20f, true)
    }

    private fun style(theme: UCThemeData, sizeSp: Float, isBold: Boolean) {
        setTextColor(theme.colorPalette.text)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp)
        // Replacing the typeface drops any earlier weight, so calling styleBody after styleTitle
        // turns bold off again.
        typeface = if (isBold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
    }
}
