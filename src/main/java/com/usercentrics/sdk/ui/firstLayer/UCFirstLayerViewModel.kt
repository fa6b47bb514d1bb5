package com.usercentrics.sdk.ui.firstLayer

import android.graphics.drawable.Drawable
import com.usercentrics.sdk.models.settings.PredefinedUIAriaLabels
import com.usercentrics.sdk.models.settings.PredefinedUILanguageSettings
import com.usercentrics.sdk.models.settings.PredefinedUILink
import com.usercentrics.sdk.ui.components.UCButtonSettings
import com.usercentrics.sdk.ui.components.UCButtonType

/**
 * What the first layer shows and where its clicks go: the banner that builds it hands the actions
 * on (accept, subscribe, close, a link, a new language).
 */
internal class UCFirstLayerViewModel(
    val title: String,
    val message: String,
    val buttons: List<List<UCButtonSettings>>,
    val subscribeCardText: UCConsentOrPayCardText?,
    val acceptCardText: UCConsentOrPayCardText?,
    val legalLinks: List<PredefinedUILink>?,
    val language: PredefinedUILanguageSettings?,
    val ariaLabels: PredefinedUIAriaLabels,
    val poweredByLabel: String?,
    val readMoreLabel: String? = null,
    val closeLink: String? = null,
    val closeIcon: Boolean = false,
    val headerImage: Drawable? = null,
    private val closeAfterHeaderImage: Boolean = false,
    val onButtonClick: (UCButtonType) -> Unit,
    val onSelectLanguage: (String) -> Unit,
    val onLinkClick: (PredefinedUILink) -> Unit,
    val onClose: () -> Unit,
) {
    fun isCloseAfterHeaderImage(): Boolean = closeAfterHeaderImage
}
