// Stand-in for the consent SDK's (com.usercentrics.sdk, not served by any registry here) settings
// enums and the predefined UI's decision: how a consent was given, the first layer's link kinds,
// and one service's decision taken in the UI.
package com.usercentrics.sdk.models.settings

import kotlinx.serialization.Serializable

@Serializable
enum class UsercentricsConsentType {
    EXPLICIT,
    IMPLICIT,
}

@Serializable
enum class PredefinedUILinkType {
    URL,
    MANAGE_SETTINGS,
    VENDOR_LIST,
    SUBSCRIBER_LOGIN,
}

@Serializable
data class PredefinedUIDecision(
    val serviceId: String,
    val value: Boolean,
)
