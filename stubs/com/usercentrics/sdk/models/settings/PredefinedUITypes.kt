// Stand-in for the consent SDK's predefined-UI settings that its first layer shows: the legal links,
// the languages offered and the accessibility labels.
package com.usercentrics.sdk.models.settings

data class PredefinedUILink(
    val label: String,
    val url: String?,
    val linkType: PredefinedUILinkType,
)

data class PredefinedUILanguage(
    val isoCode: String,
    val name: String,
)

data class PredefinedUILanguageSettings(
    val available: List<PredefinedUILanguage>,
    val selected: PredefinedUILanguage,
)

data class PredefinedUIAriaLabels(
    val languageSelector: String? = null,
    val closeButton: String? = null,
)
