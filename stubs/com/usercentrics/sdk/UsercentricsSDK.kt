// Stand-in for the consent SDK's (com.usercentrics.sdk, not served by any registry here) instance.
// It holds the user's consents per service and, under TCF, per purpose, vendor, special feature
// and ad-tech provider; accept all, deny all and saved decisions change them. The TC string (IAB's
// encoder), the US Privacy and GPP strings (IAB's GPP encoder) and the additional consent string
// are computed from what it holds, and each change is stored under the controller id and fired
// to the event subscribers. Its steps leave breadcrumbs for crash monitoring, and what a public call
// throws is reported there (once armed) before it reaches the caller.
package com.usercentrics.sdk

import android.util.Log
import com.iab.gpp.encoder.GppModel
import com.iab.gpp.encoder.section.Sections
import com.iabtcf.encoder.TCStringEncoder
import com.usercentrics.gpp.core.errors.GppEncodingError
import com.usercentrics.gpp.core.errors.GppFieldError
import com.usercentrics.gpp.core.errors.GppUnsupportedSectionError
import com.usercentrics.sdk.errors.UsercentricsError
import com.usercentrics.sdk.mediation.MediationSDK
import com.usercentrics.sdk.models.common.UsercentricsVariant
import com.usercentrics.sdk.models.settings.UsercentricsConsentType
import com.usercentrics.sdk.monitoring.CRASH_FLUSH_TIMEOUT_MS
import com.usercentrics.sdk.monitoring.SdkMonitor
import com.usercentrics.sdk.services.tcf.TCFDecisionUILayer
import com.usercentrics.sdk.services.tcf.interfaces.TCFData
import com.usercentrics.sdk.v2.settings.data.UsercentricsService
import java.time.Instant
import java.util.UUID

/** The TCF choices: purposes, legitimate interests, vendors, special features, ad-tech providers. */
internal data class TcfChoices(
    val purposes: Map<Int, Boolean> = emptyMap(),
    val purposesLI: Map<Int, Boolean> = emptyMap(),
    val vendors: Map<Int, Boolean> = emptyMap(),
    val vendorsLI: Map<Int, Boolean> = emptyMap(),
    val specialFeatures: Map<Int, Boolean> = emptyMap(),
    val adTechProviders: Map<Int, Boolean> = emptyMap(),
)

/** What is stored under a controller id. */
internal data class UsercentricsSession(
    val consents: Map<String, UsercentricsServiceConsent>,
    val tcf: TcfChoices,
    val optedOut: Boolean?,
    val decidedAt: Instant?,
)

class UsercentricsSDK internal constructor(
    private val options: UsercentricsOptions,
    private var language: String,
    private val mediationSDKs: List<MediationSDK> = emptyList(),
) {
    private val settings = options.settings
    private val tcf2 = settings.tcf2
    private val variant = when {
        tcf2 != null -> UsercentricsVariant.TCF
        settings.ccpa != null -> UsercentricsVariant.CCPA
        else -> UsercentricsVariant.DEFAULT
    }
    private val createdAt = Instant.now()
    private var controllerId = newControllerId()
    private var session = freshSession()
    private var cmpId = tcf2?.cmpId ?: 0
    private var abTestingVariant = ""
    private var subscribed = false
    private val gpp = GppModel()

    init {
        refreshGpp()
    }

    /** Runs a public call; what it throws goes to crash monitoring (when armed), then on to the caller. */
    private inline fun <T> reported(operation: String, call: () -> T): T = try {
        call()
    } catch (e: Exception) {
        SdkMonitor.captureAndFlush(e, mapOf("operation" to operation, "controller_id" to controllerId), CRASH_FLUSH_TIMEOUT_MS)
        throw e
    }

    private fun newControllerId() = UUID.randomUUID().toString().replace("-", "")

    private fun freshSession() = UsercentricsSession(
        consents = settings.services.associate { service ->
            val status = service.isEssential || variant == UsercentricsVariant.CCPA
            service.templateId to UsercentricsServiceConsent(
                templateId = service.templateId,
                status = status,
                history = emptyList(),
                type = null,
                dataProcessor = service.dataProcessor,
                version = service.version,
                isEssential = service.isEssential,
            )
        },
        tcf = TcfChoices(),
        optedOut = null,
        decidedAt = null,
    )

    internal fun readyStatus() = UsercentricsReadyStatus(
        shouldCollectConsent = session.decidedAt == null && !subscribed,
        consents = getConsents(),
        location = options.location,
    )

    fun getControllerId(): String = controllerId

    fun getConsents(): List<UsercentricsServiceConsent> = session.consents.values.toList()

    fun getCMPData() = UsercentricsCMPData(
        settings = settings,
        services = settings.services,
        categories = settings.categories,
        activeVariant = variant,
        userLocation = options.location,
        legalBasis = LegalBasisLocalization(settings.legalBasis),
    )

    fun acceptAll(consentType: UsercentricsConsentType) = reported("acceptAll") { decide(consentType) { true } }

    fun denyAll(consentType: UsercentricsConsentType) = reported("denyAll") { decide(consentType, optedOut = true) { false } }

    fun saveDecisions(decisions: List<UserDecision>, consentType: UsercentricsConsentType): List<UsercentricsServiceConsent> {
        val byService = decisions.associate { it.serviceId to it.consent }
        return reported("saveDecisions") { decide(consentType, optedOut = session.optedOut) { byService[it.templateId] } }
    }

    fun acceptAllForTCF(layer: TCFDecisionUILayer, consentType: UsercentricsConsentType) =
        reported("acceptAllForTCF") { decideTcf(layer, consentType, true, null, null) }

    fun denyAllForTCF(
        layer: TCFDecisionUILayer,
        consentType: UsercentricsConsentType,
        unsavedPurposeLIDecisions: Map<Int, Boolean>?,
        unsavedVendorLIDecisions: Map<Int, Boolean>?,
    ) = reported("denyAllForTCF") { decideTcf(layer, consentType, false, unsavedPurposeLIDecisions, unsavedVendorLIDecisions) }

    private fun decideTcf(
        layer: TCFDecisionUILayer,
        consentType: UsercentricsConsentType,
        consent: Boolean,
        purposeLI: Map<Int, Boolean>?,
        vendorLI: Map<Int, Boolean>?,
    ): List<UsercentricsServiceConsent> {
        val tcf = tcf2 ?: return decide(consentType) { consent }
        Log.d(TAG, "TCF ${if (consent) "accept" else "deny"} all on $layer")
        val choices = TcfChoices(
            purposes = tcf.purposes.associate { it.id to consent },
            purposesLI = tcf.purposes.filter { it.showLegitimateInterestToggle }
                .associate { it.id to (purposeLI?.get(it.id) ?: consent) },
            vendors = tcf.vendors.associate { it.id to consent },
            vendorsLI = tcf.vendors.filter { it.legitimateInterestPurposes.isNotEmpty() }
                .associate { it.id to (vendorLI?.get(it.id) ?: consent) },
            specialFeatures = tcf.specialFeatures.associate { it.id to consent },
            adTechProviders = tcf.adTechProviders.associate { it.id to consent },
        )
        return decide(consentType, tcf = choices) { consent }
    }

    /** Sets each service that [statusOf] decides (essential ones stay on), stores and announces it. */
    private fun decide(
        type: UsercentricsConsentType,
        optedOut: Boolean? = false,
        tcf: TcfChoices = session.tcf,
        statusOf: (UsercentricsService) -> Boolean?,
    ): List<UsercentricsServiceConsent> {
        val now = Instant.now()
        val consents = settings.services.associate { service ->
            val old = session.consents.getValue(service.templateId)
            val decided = statusOf(service)
            service.templateId to if (decided == null) old else {
                val status = service.isEssential || decided
                old.copy(
                    status = status,
                    type = type,
                    history = old.history + UsercentricsConsentHistoryEntry(status, type, now.toEpochMilli()),
                )
            }
        }
        SdkMonitor.addBreadcrumb("$type decision: ${consents.values.count { it.status }} of ${consents.size} services on", "decision")
        changeSession(UsercentricsSession(consents, tcf, optedOut, now))
        return getConsents()
    }

    private fun changeSession(next: UsercentricsSession) {
        session = next
        UsercentricsInternal.sessions[controllerId] = next
        refreshGpp()
        val ccpa = settings.ccpa?.let { gpp.encodeSection(USP_SECTION) }
        UsercentricsEvent.getUpdatedConsentEvent().emit(
            UpdatedConsentEvent(getConsents(), controllerId, tcString().ifEmpty { null }, ccpa, acString().ifEmpty { null })
        )
        if (options.consentMediation) {
            // Each service that a mediation adapter is named for gets its consent passed on.
            getConsents().forEach { consent -> mediationSDKs.firstOrNull { it.name == consent.dataProcessor }?.apply(consent.status, variant) }
            UsercentricsEvent.getMediationConsentEvent().emit(
                MediationResultPayload(getConsents().map { ConsentApplied(it.dataProcessor, it.templateId, it.status) })
            )
        }
    }

    fun getTCFData(callback: (TCFData) -> Unit) = reported("getTCFData") {
        val tcf = tcf2
        val choices = session.tcf
        callback(
            TCFData(
                features = tcf?.features.orEmpty(),
                purposes = tcf?.purposes.orEmpty().map { purpose ->
                    purpose.copy(
                        consent = choices.purposes[purpose.id],
                        legitimateInterestConsent = choices.purposesLI[purpose.id],
                        numberOfVendors = tcf?.vendors.orEmpty().count { purpose.id in it.purposes },
                    )
                },
                specialFeatures = tcf?.specialFeatures.orEmpty().map { it.copy(consent = choices.specialFeatures[it.id]) },
                specialPurposes = tcf?.specialPurposes.orEmpty(),
                stacks = tcf?.stacks.orEmpty(),
                vendors = tcf?.vendors.orEmpty().map {
                    it.copy(consent = choices.vendors[it.id], legitimateInterestConsent = choices.vendorsLI[it.id])
                },
                tcString = tcString(),
                featuresStandardText = tcf?.featuresStandardText,
            )
        )
    }

    /** The TC string (TCF 2, core segment) of the held choices; empty without TCF settings. */
    private fun tcString(): String {
        val tcf = tcf2 ?: return ""
        val choices = session.tcf
        val builder = TCStringEncoder.newBuilder()
            .version(2)
            .created(createdAt)
            .lastUpdated(session.decidedAt ?: createdAt)
            .cmpId(cmpId)
            .cmpVersion(tcf.cmpVersion)
            .consentScreen(1)
            .consentLanguage(language.take(2).uppercase())
            .vendorListVersion(tcf.vendorListVersion)
            .tcfPolicyVersion(4)
            .isServiceSpecific(true)
            .publisherCC(tcf.publisherCountryCode)
        choices.purposes.filterValues { it }.keys.forEach { builder.addPurposesConsent(it) }
        choices.purposesLI.filterValues { it }.keys.forEach { builder.addPurposesLITransparency(it) }
        choices.vendors.filterValues { it }.keys.forEach { builder.addVendorConsent(it) }
        choices.vendorsLI.filterValues { it }.keys.forEach { builder.addVendorLegitimateInterest(it) }
        choices.specialFeatures.filterValues { it }.keys.forEach { builder.addSpecialFeatureOptIns(it) }
        return builder.encode()
    }

    /** The additional consent string: "2~" consented provider ids "~dv." the others disclosed. */
    private fun acString(): String {
        val providers = tcf2?.adTechProviders.orEmpty()
        if (providers.isEmpty()) return ""
        val (consented, disclosed) = providers.map { it.id }.sorted()
            .partition { session.tcf.adTechProviders[it] == true }
        return "2~${consented.joinToString(".")}~dv.${disclosed.joinToString(".")}"
    }

    fun getAdditionalConsentModeData() = AdditionalConsentModeData(
        acString = acString(),
        adTechProviders = tcf2?.adTechProviders.orEmpty().map { it.copy(consent = session.tcf.adTechProviders[it.id] == true) },
    )

    fun getUSPData(): CCPAData = reported("getUSPData") {
        val ccpa = settings.ccpa ?: return@reported CCPAData(1, null, null, null, "1---")
        CCPAData(
            version = 1,
            noticeGiven = session.decidedAt != null,
            optedOut = session.optedOut == true,
            lspact = ccpa.lspa,
            uspString = gpp.encodeSection(USP_SECTION),
        )
    }

    /** Writes the held choices into the GPP sections and announces each section that changed. */
    private fun refreshGpp() {
        val before = gppSections()
        settings.ccpa?.let { ccpa ->
            gpp.setFieldValue(USP_SECTION, "Notice", if (session.decidedAt != null) 'Y' else 'N')
            gpp.setFieldValue(USP_SECTION, "OptOutSale", if (session.optedOut == true) 'Y' else 'N')
            gpp.setFieldValue(USP_SECTION, "LspaCovered", if (ccpa.lspa) 'Y' else 'N')
        }
        if (tcf2 != null) gpp.decodeSection(TCF_SECTION, tcString())
        announceGppChanges(before)
    }

    private fun gppSections(): Map<String, String> =
        gpp.sectionIds.mapNotNull { Sections.SECTION_ID_NAME_MAP[it] }.associateWith { gpp.encodeSection(it) }

    private fun announceGppChanges(before: Map<String, String>) {
        gppSections().filter { (name, data) -> before[name] != data }.forEach { (name, data) ->
            UsercentricsEvent.getGppSectionChangeEvent().emit(GppSectionChangePayload(name, data))
        }
    }

    fun getGPPData(): GppData = reported("getGPPData") { gppData() }

    private fun gppData(): GppData = try {
        GppData(gpp.encode(), gpp.sectionIds.toList(), gppSections())
    } catch (e: RuntimeException) {
        throw GppEncodingError("The GPP string can't be encoded: ${e.message}", e)
    }

    fun getGPPString(): String? = reported("getGPPString") { if (gpp.sectionIds.isEmpty()) null else gppData().gppString }

    fun setGPPConsent(sectionName: String, fieldName: String, value: Any) = reported("setGPPConsent") {
        if (sectionName !in Sections.SECTION_ORDER) {
            throw GppUnsupportedSectionError("GPP section '$sectionName' is not supported.")
        }
        val before = gppSections()
        val hadSection = gpp.hasSection(sectionName)
        val old = runCatching { gpp.getFieldValue(sectionName, fieldName) }.getOrNull()
        try {
            gpp.setFieldValue(sectionName, fieldName, value)
            gpp.encodeSection(sectionName)
        } catch (e: RuntimeException) {
            if (!hadSection) gpp.deleteSection(sectionName) else if (old != null) gpp.setFieldValue(sectionName, fieldName, old)
            throw GppFieldError("GPP field '$sectionName.$fieldName' can't take '$value': ${e.message}", e)
        }
        announceGppChanges(before)
    }

    fun restoreUserSession(
        controllerId: String,
        onSuccess: (UsercentricsReadyStatus) -> Unit,
        onFailure: (UsercentricsError) -> Unit,
    ) = reported("restoreUserSession") {
        // The lookup finds only sessions that changeSession put into UsercentricsInternal.sessions
        // during this process, so a controller id from another device or an earlier run always
        // fails here, while the Usercentrics SDK fetches the stored session from its backend.
        val stored = UsercentricsInternal.sessions[controllerId]
        SdkMonitor.addBreadcrumb("restoreUserSession: ${if (stored == null) "no session stored" else "restoring"} for $controllerId", "session")
        if (stored == null) return@reported onFailure(UsercentricsError("No consent session is stored for controller id '$controllerId'."))
        this.controllerId = controllerId
        val fresh = freshSession()
        changeSession(stored.copy(consents = fresh.consents + stored.consents.filterKeys { it in fresh.consents }))
        onSuccess(readyStatus())
    }

    fun clearUserSession(onSuccess: (UsercentricsReadyStatus) -> Unit, onFailure: (UsercentricsError) -> Unit) = reported("clearUserSession") {
        controllerId = newControllerId()
        subscribed = false
        changeSession(freshSession())
        onSuccess(readyStatus())
    }

    fun notifyLoginSuccess(onSuccess: () -> Unit, onFailure: (UsercentricsError) -> Unit) =
        reported("notifyLoginSuccess") { consentOrPay(onSuccess, onFailure) { subscribed = true } }

    fun notifySubscribeSuccess(onSuccess: () -> Unit, onFailure: (UsercentricsError) -> Unit) =
        reported("notifySubscribeSuccess") { consentOrPay(onSuccess, onFailure) { subscribed = true } }

    fun notifySubscriptionLapsed(onSuccess: () -> Unit, onFailure: (UsercentricsError) -> Unit) = reported("notifySubscriptionLapsed") {
        if (!subscribed) return@reported onFailure(UsercentricsError("There is no subscription to lapse."))
        consentOrPay(onSuccess, onFailure) {
            subscribed = false
            changeSession(session.copy(decidedAt = null))
        }
    }

    private fun consentOrPay(onSuccess: () -> Unit, onFailure: (UsercentricsError) -> Unit, change: () -> Unit) {
        if (tcf2?.consentOrPay == null) return onFailure(UsercentricsError("Consent or pay is not set up in the settings."))
        change()
        onSuccess()
    }

    /**
     * The language is only checked against settings.languagesAvailable before the GPP sections are
     * re-encoded, and getCMPData keeps returning the same settings; the Usercentrics SDK instead
     * loads the settings and texts for the new language.
     */
    fun changeLanguage(language: String, onSuccess: () -> Unit, onFailure: (UsercentricsError) -> Unit) = reported("changeLanguage") {
        if (language !in settings.languagesAvailable) {
            return@reported onFailure(UsercentricsError("Language '$language' is not available in the settings."))
        }
        this.language = language
        refreshGpp()
        onSuccess()
    }

    /**
     * The event is only written to the Android log, with the controller id, at info level; the
     * Usercentrics SDK sends it to its analytics service instead.
     */
    fun track(event: UsercentricsAnalyticsEventType) {
        Log.i(TAG, "track $event (controller $controllerId)")
    }

    fun setCMPId(id: Int) = reported("setCMPId") {
        cmpId = id
        refreshGpp()
    }

    fun setABTestingVariant(variantName: String) {
        abTestingVariant = variantName
    }

    fun getABTestingVariant(): String = abTestingVariant

    private companion object {
        const val TAG = "Usercentrics"
        const val USP_SECTION = "uspv1"
        const val TCF_SECTION = "tcfeuv2"
    }
}
