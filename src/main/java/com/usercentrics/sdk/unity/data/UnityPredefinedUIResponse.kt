package com.usercentrics.sdk.unity.data

import kotlinx.serialization.Serializable

/**
 * What a banner hands back: how the user left it, the consents then and the controller id.
 */
@Serializable
data class UnityPredefinedUIResponse(
    val userInteraction: String,
    val consents: List<UnityServiceConsent>,
    val controllerId: String,
)
