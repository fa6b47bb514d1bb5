/*
 * Shows languages in an Android PopupMenu: show adds one checkable item per language in the
 * theme's text color and maps a click back to that language's ISO code for the listener.
 */
package com.usercentrics.sdk.ui.popup

import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.PopupMenu
import com.usercentrics.sdk.models.settings.PredefinedUILanguage
import com.usercentrics.sdk.ui.theme.UCThemeData

/**
 * A menu of the offered languages under the anchor, the selected one checked. Picking one hands its
 * ISO code to the listener.
 */
internal class LanguagePopup(private val context: Context, private val theme: UCThemeData) {
    /**
     * Null until setLanguageSelectedListener runs; a click then still counts as handled but
     * reaches no one.
     */
    private var listener: ((String) -> Unit)? = null

    fun setLanguageSelectedListener(listener: (String) -> Unit): LanguagePopup = apply { this.listener = listener }

    fun show(anchor: View, languages: List<PredefinedUILanguage>, selectedLanguage: String) {
        PopupMenu(context, anchor).apply {
            languages.forEachIndexed { index, language ->
                val label = SpannableString(language.name).apply {
                    setSpan(ForegroundColorSpan(theme.colorPalette.text), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                // The list index is both item id and order, which lets the click handler look the
                // language up again by itemId.
                menu.add(0, index, index, label).apply {
                    isCheckable = true
                    // Codes must match exactly, so one differing only in case stays unchecked.
                    isChecked = language.isoCode == selectedLanguage
                }
            }
            setOnMenuItemClickListener { item ->
                listener?.invoke(languages[item.itemId].isoCode)
                true
            }
            show()
        }
    }
}
