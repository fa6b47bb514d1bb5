/*
 * Turns the SDK's TCF purposes, special features and vendors into serializable copies for Unreal:
 * each secondary constructor passes the non-null fields through and swaps every nullable one for a
 * fixed value.
 */
package com.usercentrics.sdk.unreal.data

import com.usercentrics.sdk.services.tcf.interfaces.TCFPurpose
import com.usercentrics.sdk.services.tcf.interfaces.TCFSpecialFeature
import com.usercentrics.sdk.services.tcf.interfaces.TCFVendor
import kotlinx.serialization.Serializable

// Unreal's JSON-to-struct conversion has no null: an unset choice goes as false and a missing stack
// or vendor count as -1. The TCF types without nullable fields pass through UnrealTCFData as they are.

@Serializable
data class UnrealTCFPurpose(
    val id: Int,
    val name: String,
    val purposeDescription: String,
    val illustrations: List<String>,
    val consent: Boolean,
    val legitimateInterestConsent: Boolean,
    val showConsentToggle: Boolean,
    val showLegitimateInterestToggle: Boolean,
    val stackId: Int,
    val numberOfVendors: Int,
) {
    /**
     * E.g. a purpose with consent null, stackId null and 12 vendors becomes consent false, stackId
     * -1, numberOfVendors 12. An unset consent and a refused one both read false after this.
     */
    constructor(purpose: TCFPurpose) : this(
        purpose.id,
        purpose.name,
        purpose.purposeDescription,
        purpose.illustrations,
        purpose.consent ?: false,
        purpose.legitimateInterestConsent ?: false,
        purpose.showConsentToggle,
        purpose.showLegitimateInterestToggle,
        purpose.stackId ?: -1,
        purpose.numberOfVendors ?: -1,
    )
}

@Serializable
data class UnrealTCFSpecialFeature(
    val id: Int,
    val name: String,
    val purposeDescription: String,
    val illustrations: List<String>,
    val consent: Boolean,
    val showConsentToggle: Boolean,
    val stackId: Int,
) {
    /**
     * Only consent and stackId can be null here; the feature has no legitimate-interest or
     * vendor-count fields to default.
     */
    constructor(feature: TCFSpecialFeature) : this(
        feature.id,
        feature.name,
        feature.purposeDescription,
        feature.illustrations,
        feature.consent ?: false,
        feature.showConsentToggle,
        feature.stackId ?: -1,
    )
}

@Serializable
data class UnrealTCFVendor(
    val id: Int,
    val name: String,
    val purposes: List<Int>,
    val legitimateInterestPurposes: List<Int>,
    val specialPurposes: List<Int>,
    val features: List<Int>,
    val specialFeatures: List<Int>,
    val policyUrl: String,
    val consent: Boolean,
    val legitimateInterestConsent: Boolean,
    val showConsentToggle: Boolean,
    val showLegitimateInterestToggle: Boolean,
) {
    /**
     * Only the two consent flags are defaulted; the id lists and policyUrl go through as they are,
     * and a vendor has no stack or vendor count.
     */
    constructor(vendor: TCFVendor) : this(
        vendor.id,
        vendor.name,
        vendor.purposes,
        vendor.legitimateInterestPurposes,
        vendor.specialPurposes,
        vendor.features,
        vendor.specialFeatures,
        vendor.policyUrl,
        vendor.consent ?: false,
        vendor.legitimateInterestConsent ?: false,
        vendor.showConsentToggle,
        vendor.showLegitimateInterestToggle,
    )
}
