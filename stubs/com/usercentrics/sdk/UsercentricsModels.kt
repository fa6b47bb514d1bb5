// Stand-in for the consent SDK's (com.usercentrics.sdk, not served by any registry here) data
// types: the CMP data, the consents held per service and the user's decisions, the ready status,
// the CCPA, additional consent mode and GPP data, and the payloads of its events.
package com.usercentrics.sdk

import com.usercentrics.sdk.models.common.UsercentricsVariant
import com.usercentrics.sdk.models.settings.UsercentricsConsentType
import com.usercentrics.sdk.v2.location.data.UsercentricsLocation
import com.usercentrics.sdk.v2.settings.data.AdTechProvider
import com.usercentrics.sdk.v2.settings.data.UsercentricsCategory
import com.usercentrics.sdk.v2.settings.data.UsercentricsService
import com.usercentrics.sdk.v2.settings.data.UsercentricsSettings
import kotlinx.serialization.Serializable

class UsercentricsCMPData(
    val settings: UsercentricsSettings,
    val services: List<UsercentricsService>,
    val categories: List<UsercentricsCategory>,
    val activeVariant: UsercentricsVariant,
    val userLocation: UsercentricsLocation,
    val legalBasis: LegalBasisLocalization,
)

class LegalBasisLocalization(val data: Map<String, String>?)

@Serializable
data class UsercentricsConsentHistoryEntry(
    val status: Boolean,
    val type: UsercentricsConsentType,
    val timestampInMillis: Long,
)

@Serializable
data class UsercentricsServiceConsent(
    val templateId: String,
    val status: Boolean,
    val history: List<UsercentricsConsentHistoryEntry>,
    val type: UsercentricsConsentType?,
    val dataProcessor: String,
    val version: String,
    val isEssential: Boolean,
)

@Serializable
data class UsercentricsServiceConsentWrapper(val consents: List<UsercentricsServiceConsent>)

@Serializable
data class UserDecision(val serviceId: String, val consent: Boolean)

@Serializable
data class UserDecisionWrapper(val decisions: List<UserDecision>)

@Serializable
data class UsercentricsReadyStatus(
    val shouldCollectConsent: Boolean,
    val consents: List<UsercentricsServiceConsent>,
    val location: UsercentricsLocation,
)

class CCPAData(
    val version: Int,
    val noticeGiven: Boolean?,
    val optedOut: Boolean?,
    val lspact: Boolean?,
    val uspString: String,
)

class AdditionalConsentModeData(
    val acString: String,
    val adTechProviders: List<AdTechProvider>,
)

/** The GPP string, the ids of the sections it holds and each section's own encoded string. */
class GppData(
    val gppString: String,
    val applicableSections: List<Int>,
    val sections: Map<String, String>,
)

@Serializable
data class UpdatedConsentEvent(
    val consents: List<UsercentricsServiceConsent>,
    val controllerId: String,
    val tcString: String?,
    val uspString: String?,
    val acString: String?,
)

@Serializable
data class ConsentApplied(val name: String, val templateId: String, val consent: Boolean)

@Serializable
data class MediationResultPayload(val applied: List<ConsentApplied>)

@Serializable
data class GppSectionChangePayload(val sectionName: String, val data: String)
