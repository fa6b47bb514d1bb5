// Stand-in for the consent SDK's (com.usercentrics.sdk, not served by any registry here) TCF data
// types. The settings list purposes, features, stacks and vendors; the SDK hands them back in
// TCFData with the user's current choices filled in and the TC string computed from them.
package com.usercentrics.sdk.services.tcf.interfaces

import kotlinx.serialization.Serializable

@Serializable
data class TCFData(
    val features: List<TCFFeature>,
    val purposes: List<TCFPurpose>,
    val specialFeatures: List<TCFSpecialFeature>,
    val specialPurposes: List<TCFSpecialPurpose>,
    val stacks: List<TCFStack>,
    val vendors: List<TCFVendor>,
    val tcString: String,
    val featuresStandardText: String? = null,
)

@Serializable
data class TCFFeature(
    val id: Int,
    val name: String,
    val purposeDescription: String = "",
    val illustrations: List<String> = emptyList(),
)

@Serializable
data class TCFSpecialPurpose(
    val id: Int,
    val name: String,
    val purposeDescription: String = "",
    val illustrations: List<String> = emptyList(),
)

@Serializable
data class TCFPurpose(
    val id: Int,
    val name: String,
    val purposeDescription: String = "",
    val illustrations: List<String> = emptyList(),
    val consent: Boolean? = null,
    val legitimateInterestConsent: Boolean? = null,
    val showConsentToggle: Boolean = true,
    val showLegitimateInterestToggle: Boolean = false,
    val stackId: Int? = null,
    val numberOfVendors: Int? = null,
)

@Serializable
data class TCFSpecialFeature(
    val id: Int,
    val name: String,
    val purposeDescription: String = "",
    val illustrations: List<String> = emptyList(),
    val consent: Boolean? = null,
    val showConsentToggle: Boolean = true,
    val stackId: Int? = null,
)

@Serializable
data class TCFStack(
    val id: Int,
    val name: String,
    val description: String = "",
    val purposeIds: List<Int> = emptyList(),
    val specialFeatureIds: List<Int> = emptyList(),
)

@Serializable
data class TCFVendor(
    val id: Int,
    val name: String,
    val purposes: List<Int> = emptyList(),
    val legitimateInterestPurposes: List<Int> = emptyList(),
    val specialPurposes: List<Int> = emptyList(),
    val features: List<Int> = emptyList(),
    val specialFeatures: List<Int> = emptyList(),
    val policyUrl: String = "",
    val consent: Boolean? = null,
    val legitimateInterestConsent: Boolean? = null,
    val showConsentToggle: Boolean = true,
    val showLegitimateInterestToggle: Boolean = false,
)
