/*
 * Serializable pair of an additional consent string and its ad tech providers.
 */
package com.usercentrics.sdk.unity.data

import com.usercentrics.sdk.v2.settings.data.AdTechProvider
import kotlinx.serialization.Serializable

@Serializable
data class UnityAdditionalConsentModeData(
    val acString: String,
    val adTechProviders: List<AdTechProvider>,
)
