/*
 * Wraps the consent list so the JSON top level is an object.
 */
package com.usercentrics.sdk.unity.data

import kotlinx.serialization.Serializable

@Serializable
data class UnityConsents(
    val consents: List<UnityServiceConsent>,
)
