// Stand-in for the consent SDK's (com.usercentrics.sdk, not served by any registry here) CMP
// settings: what the real SDK loads for its settings id. Here the app hands them in with the
// options (UsercentricsOptions.settings); the replacement serves its CMP data from them.
package com.usercentrics.sdk.v2.settings.data

import com.usercentrics.sdk.services.tcf.interfaces.TCFFeature
import com.usercentrics.sdk.services.tcf.interfaces.TCFPurpose
import com.usercentrics.sdk.services.tcf.interfaces.TCFSpecialFeature
import com.usercentrics.sdk.services.tcf.interfaces.TCFSpecialPurpose
import com.usercentrics.sdk.services.tcf.interfaces.TCFStack
import com.usercentrics.sdk.services.tcf.interfaces.TCFVendor
import kotlinx.serialization.Serializable

@Serializable
data class UsercentricsSettings(
    val language: String = "en",
    val languagesAvailable: List<String> = listOf(language),
    val publishedApps: List<PublishedApp>? = null,
    val tcf2: TCF2Settings? = null,
    val ccpa: CCPASettings? = null,
    val services: List<UsercentricsService> = emptyList(),
    val categories: List<UsercentricsCategory> = emptyList(),
    val legalBasis: Map<String, String>? = null,
)

@Serializable
data class PublishedApp(
    val bundleId: String,
    val platform: String,
)

@Serializable
data class UsercentricsService(
    val templateId: String,
    val dataProcessor: String,
    val version: String = "1.0.0",
    val categorySlug: String = "",
    val isEssential: Boolean = false,
    val metadata: String? = null,
)

@Serializable
data class UsercentricsCategory(
    val categorySlug: String,
    val label: String,
    val isEssential: Boolean = false,
)

@Serializable
data class CCPASettings(
    val lspa: Boolean = false,
)

@Serializable
data class ConsentOrPaySettings(
    val title: String? = null,
    val message: String? = null,
    val price: String? = null,
)

@Serializable
data class AdTechProvider(
    val id: Int,
    val name: String,
    val privacyPolicyUrl: String = "",
    val consent: Boolean = false,
)

@Serializable
data class TCF2Settings(
    val firstLayerTitle: String = "",
    val firstLayerDescription: String = "",
    val firstLayerAdditionalInfo: String = "",
    val firstLayerNoteResurface: String = "",
    val linksVendorListLinkLabel: String = "",
    val linksManageSettingsLabel: String = "",
    val labelsPurposes: String = "",
    val labelsFeatures: String = "",
    val buttonsAcceptAllLabel: String = "",
    val buttonsDenyAllLabel: String = "",
    val buttonsSaveLabel: String = "",
    val cmpId: Int = 0,
    val cmpVersion: Int = 1,
    val vendorListVersion: Int = 1,
    val publisherCountryCode: String = "DE",
    val featuresStandardText: String? = null,
    val consentOrPay: ConsentOrPaySettings? = null,
    val purposes: List<TCFPurpose> = emptyList(),
    val specialPurposes: List<TCFSpecialPurpose> = emptyList(),
    val features: List<TCFFeature> = emptyList(),
    val specialFeatures: List<TCFSpecialFeature> = emptyList(),
    val stacks: List<TCFStack> = emptyList(),
    val vendors: List<TCFVendor> = emptyList(),
    val adTechProviders: List<AdTechProvider> = emptyList(),
)
