/*
 * Lets a Unity game drive the Usercentrics consent SDK on Android and get results back, using only
 * strings and ints. Unity calls the @JvmStatic functions in the companion. JSON arguments are
 * decoded with the shared jsonParser, the work is forwarded to the SDK instance obtained from
 * usercentricsInstanceProvider, and synchronous results come back as JSON strings. Asynchronous
 * outcomes go to callbacks built by the *Callback factories and leave through the send* helpers at
 * the bottom, each of which names the "Usercentrics" game object and a fixed handler. The
 * companion keeps no consent state of its own: every call reads the providers afresh.
 */
package com.usercentrics.sdk.unity

import android.content.Context
import com.usercentrics.gpp.core.errors.GppEncodingError
import com.usercentrics.gpp.core.errors.GppFieldError
import com.usercentrics.gpp.core.errors.GppUnsupportedSectionError
import com.usercentrics.sdk.UserDecisionWrapper
import com.usercentrics.sdk.UsercentricsAnalyticsEventType
import com.usercentrics.sdk.UsercentricsEvent
import com.usercentrics.sdk.UsercentricsInternal
import com.usercentrics.sdk.UsercentricsOptions
import com.usercentrics.sdk.UsercentricsSDK
import com.usercentrics.sdk.UsercentricsServiceConsent
import com.usercentrics.sdk.UsercentricsServiceConsentWrapper
import com.usercentrics.sdk.errors.NotReadyException
import com.usercentrics.sdk.errors.UsercentricsException
import com.usercentrics.sdk.models.common.UsercentricsVariant
import com.usercentrics.sdk.models.settings.UsercentricsConsentType
import com.usercentrics.sdk.services.tcf.TCFDecisionUILayer
import com.usercentrics.sdk.unity.data.UnityAdditionalConsentModeData
import com.usercentrics.sdk.unity.data.UnityCCPAData
import com.usercentrics.sdk.unity.data.UnityCmpData
import com.usercentrics.sdk.unity.data.UnityConsents
import com.usercentrics.sdk.unity.data.UnityFirstLayerSettings
import com.usercentrics.sdk.unity.data.UnityGppData
import com.usercentrics.sdk.unity.data.UnityLegalBasisEntry
import com.usercentrics.sdk.unity.data.UnityPredefinedUIResponse
import com.usercentrics.sdk.unity.data.UnityServiceConsent
import com.usercentrics.sdk.unity.data.UnitySetGPPConsentArgs
import com.usercentrics.sdk.unity.provider.UnityMessageProvider
import com.usercentrics.sdk.unity.provider.UnityMessageSender
import kotlin.jvm.JvmStatic
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

class UsercentricsUnity {

    companion object {

        /**
         * One parser handles every decode and encode in this bridge, so all payloads in both
         * directions follow its configuration.
         */
        val jsonParser = UnityJsonParser()

        /**
         * Both providers are mutable and internal, so code in this module can swap them. The
         * getters below read them on every access, so a swap takes effect on the next call.
         */
        internal var unityMessageProvider: UnityMessageProvider = UnityMessageProvider()
        internal var usercentricsInstanceProvider: IUnityUsercentricsInstanceProvider = UnityUsercentricsInstanceProvider()

        /**
         * Passed as the first argument by every send helper, so every outgoing message goes to
         * this one name.
         */
        private const val UC_GAME_OBJECT_NAME = "Usercentrics"
        /**
         * Sent only by init, when the options JSON cannot be decoded.
         */
        private const val INVALID_PARAMETER = "You have passed an null or empty argument."

        /**
         * A computed getter with no backing field, so provide() runs each time a message is sent.
         */
        private val unityMessageSender: UnityMessageSender
            get() = unityMessageProvider.provide()

        private val usercentricsInstance: UsercentricsSDK
            get() = usercentricsInstanceProvider.provide()

        @JvmStatic
        fun init(appContext: Context?, rawUnityUserOptions: String) {
            val unityUserOptions = try {
                jsonParser.json.decodeFromString<UsercentricsOptions>(rawUnityUserOptions)
            } catch (e: Exception) {
                e.printStackTrace()
                sendInitErrorMessage(INVALID_PARAMETER)
                return
            }
            // initialize must come before isReady so that the readiness wait refers to the SDK
            // started with these options.
            UsercentricsInternal.initialize(options = unityUserOptions, context = appContext)
            UsercentricsInternal.isReady(
                onSuccess = initSuccessCallback(unityUserOptions),
                onFailure = initFailureCallback()
            )
        }

        @JvmStatic
        fun getControllerId(): String {
            return usercentricsInstance.getControllerId()
        }

        @JvmStatic
        @Throws(NotReadyException::class)
        fun getTCFData() {
            // getCMPData can throw NotReadyException, which propagates. tcf2 is null when the
            // settings have no TCF block, and then consentOrPay is null too. Both values are
            // handed to the callback factory, and nothing is returned here: the data arrives later
            // through that callback.
            val tcf2Settings = usercentricsInstance.getCMPData().settings.tcf2
            val tcf2ConsentOrPaySettings = tcf2Settings?.consentOrPay
            usercentricsInstance.getTCFData(tcfDataCallback(tcf2ConsentOrPaySettings, tcf2Settings))
        }

        @JvmStatic
        fun getUSPData(): String {
            // Only these five fields are copied into UnityCCPAData, so the JSON sent to Unity
            // carries exactly those keys.
            val uspData = usercentricsInstance.getUSPData()
            return jsonParser.json.encodeToString(
                UnityCCPAData(
                    uspData.version,
                    uspData.noticeGiven,
                    uspData.optedOut,
                    uspData.lspact,
                    uspData.uspString
                )
            )
        }

        @JvmStatic
        fun restoreUserSession(controllerId: String) {
            // Returns nothing; the outcome reaches Unity only through the success or failure
            // callback.
            usercentricsInstance.restoreUserSession(
                controllerId,
                onSuccess = restoreUserSessionSuccessCallback(),
                onFailure = restoreUserSessionErrorCallback()
            )
        }

        @JvmStatic
        fun handleBannerResponse(predefinedUIResponse: UnityPredefinedUIResponse?) {
            // A null response is still encoded, as the JSON literal null, and sent, so Unity
            // always receives a HandleBannerResponse message.
            val predefinedUIResponseJSONString = jsonParser.json.encodeToString(predefinedUIResponse)
            sendBannerResponse(predefinedUIResponseJSONString)
        }

        @JvmStatic
        fun subscribeOnConsentUpdated() {
            // Registers a new callback on each call; pair it with
            // disposeOnConsentUpdatedSubscription, which tears down the event returned by
            // getUpdatedConsentEvent.
            UsercentricsEvent.onConsentUpdated(consentUpdatedCallback())
        }

        @JvmStatic
        fun disposeOnConsentUpdatedSubscription() {
            UsercentricsEvent.getUpdatedConsentEvent().tearDown()
        }

        @JvmStatic
        fun subscribeOnConsentMediation() {
            // Same pattern as the consent-updated subscription, using the mediation event and its
            // own teardown.
            UsercentricsEvent.onConsentMediation(consentMediationCallback())
        }

        @JvmStatic
        fun disposeOnConsentMediationSubscription() {
            UsercentricsEvent.getMediationConsentEvent().tearDown()
        }

        @JvmStatic
        @Throws(NotReadyException::class)
        fun getFirstLayerSettings(): String? {
            // Returns null for any active variant other than TCF, and below also when TCF is
            // active but tcf2 is null. getCMPData is read twice, and either read can throw
            // NotReadyException.
            if (usercentricsInstance.getCMPData().activeVariant != UsercentricsVariant.TCF) {
                return null
            }
            val tcf2Settings = usercentricsInstance.getCMPData().settings.tcf2
            if (tcf2Settings != null) {
                // Copies the eleven first-layer labels and texts one by one, so only these keys
                // reach Unity.
                val unityFirstLayerSettings = UnityFirstLayerSettings(
                    firstLayerTitle = tcf2Settings.firstLayerTitle,
                    firstLayerDescription = tcf2Settings.firstLayerDescription,
                    firstLayerAdditionalInfo = tcf2Settings.firstLayerAdditionalInfo,
                    firstLayerNoteResurface = tcf2Settings.firstLayerNoteResurface,
                    linksVendorListLinkLabel = tcf2Settings.linksVendorListLinkLabel,
                    linksManageSettingsLabel = tcf2Settings.linksManageSettingsLabel,
                    labelsPurposes = tcf2Settings.labelsPurposes,
                    labelsFeatures = tcf2Settings.labelsFeatures,
                    buttonsAcceptAllLabel = tcf2Settings.buttonsAcceptAllLabel,
                    buttonsDenyAllLabel = tcf2Settings.buttonsDenyAllLabel,
                    buttonsSaveLabel = tcf2Settings.buttonsSaveLabel
                )
                return jsonParser.json.encodeToString(unityFirstLayerSettings)
            }
            return null
        }

        @JvmStatic
        fun acceptAllFirstLayerForTCF() {
            // Always records the decision as explicit consent from the first layer.
            usercentricsInstance.acceptAllForTCF(
                layer = TCFDecisionUILayer.FIRST_LAYER,
                consentType = UsercentricsConsentType.EXPLICIT
            )
        }

        @JvmStatic
        @JvmOverloads
        fun denyAllFirstLayerForTCF(
            rawUnsavedPurposeLIDecisions: String? = null,
            rawUnsavedVendorLIDecisions: String? = null
        ) {
            // For example, '{"1":false,"3":true}' becomes a map from 1 to false and from 3 to
            // true. A null, empty or malformed string becomes null, and the deny still runs with
            // null for that map.
            val purposes = parseJsonMap(rawUnsavedPurposeLIDecisions)
            val vendors = parseJsonMap(rawUnsavedVendorLIDecisions)
            usercentricsInstance.denyAllForTCF(
                layer = TCFDecisionUILayer.FIRST_LAYER,
                consentType = UsercentricsConsentType.EXPLICIT,
                unsavedPurposeLIDecisions = purposes,
                unsavedVendorLIDecisions = vendors
            )
        }

        /**
         * Returns null without parsing for null or "". Any decode exception is printed and turned
         * into null rather than thrown, so callers cannot tell bad JSON from an absent argument.
         */
        private fun parseJsonMap(raw: String?): Map<Int, Boolean>? {
            val nonEmpty = raw?.takeIf { it.isNotEmpty() } ?: return null
            return try {
                jsonParser.json.decodeFromString<Map<Int, Boolean>>(nonEmpty)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }

        @JvmStatic
        fun denyAllFirstLayerForGDPR() {
            usercentricsInstance.denyAll(
                UsercentricsConsentType.EXPLICIT
            )
        }

        @JvmStatic
        fun acceptAllFirstLayerForGDPR() {
            usercentricsInstance.acceptAll(
                UsercentricsConsentType.EXPLICIT
            )
        }

        /**
         * Decodes a UserDecisionWrapper, saves its decisions as explicit consent and returns the
         * resulting consents as wrapped JSON. If decoding fails it returns "" instead of JSON and
         * saves nothing, so the caller must check for the empty string.
         */
        @JvmStatic
        fun saveDecisionsForGDPR(decisions: String): String {
            val unityUserDecisionWrapper: UserDecisionWrapper
            try {
                unityUserDecisionWrapper = jsonParser.json.decodeFromString(decisions)
            } catch (e: Exception) {
                e.printStackTrace()
                return ""
            }
            val result: List<UsercentricsServiceConsent> = usercentricsInstance.saveDecisions(
                unityUserDecisionWrapper.decisions,
                UsercentricsConsentType.EXPLICIT
            )

            return jsonParser.json.encodeToString(
                UsercentricsServiceConsentWrapper(result)
            )
        }

        @JvmStatic
        fun track(eventTypeEnumIndex: Int) {
            // The int is a position in the enum's declaration order: 0 selects the first constant.
            // Any index outside 0 until values().size throws ArrayIndexOutOfBoundsException, which
            // is not caught here.
            val analyticsEvent: UsercentricsAnalyticsEventType = UsercentricsAnalyticsEventType.values()[eventTypeEnumIndex]
            usercentricsInstance.track(analyticsEvent)
        }

        @JvmStatic
        fun setCmpId(cmpId: Int) {
            usercentricsInstance.setCMPId(cmpId)
        }

        @JvmStatic
        @Throws(NotReadyException::class)
        fun getCmpData(): String {
            val cmpData = usercentricsInstance.getCMPData()
            // The legal-basis map becomes a list of key/value entries, or null when data is null.
            // An empty categories list becomes null, so an empty list and a missing one serialize
            // the same way.
            val unityCMPData = UnityCmpData(
                cmpData.activeVariant,
                cmpData.settings.publishedApps,
                cmpData.userLocation,
                cmpData.services,
                cmpData.legalBasis.data?.map {
                    // One entry per map key. For example, a map holding two keys yields a list of
                    // two UnityLegalBasisEntry objects.
                    UnityLegalBasisEntry(it.key, it.value)
                },
                cmpData.categories.takeIf { it.isNotEmpty() }
            )
            return jsonParser.json.encodeToString(unityCMPData)
        }

        @JvmStatic
        fun setABTestingVariant(variantName: String) {
            usercentricsInstance.setABTestingVariant(variantName)
        }

        @JvmStatic
        fun getABTestingVariant(): String {
            return usercentricsInstance.getABTestingVariant()
        }

        @JvmStatic
        fun getAdditionalConsentModeData(): String? {
            // Declared nullable, but this body always returns an encoded string.
            val additionalConsentModeData = usercentricsInstance.getAdditionalConsentModeData()
            return jsonParser.json.encodeToString(
                UnityAdditionalConsentModeData(
                    additionalConsentModeData.acString,
                    additionalConsentModeData.adTechProviders
                )
            )
        }

        @JvmStatic
        fun getConsents(): String {
            val usercentricsServiceConsents = usercentricsInstance.getConsents()
            // Wraps each SDK consent in UnityServiceConsent and keeps the original order.
            val reducedUserDecisions: List<UnityServiceConsent> = usercentricsServiceConsents.map { userDecision ->
                UnityServiceConsent(userDecision)
            }
            val unityConsents = UnityConsents(reducedUserDecisions)
            return jsonParser.json.encodeToString(unityConsents)
        }

        @JvmStatic
        @Throws(GppEncodingError::class, GppFieldError::class)
        fun getGPPData(): String {
            // The GPP errors named in @Throws are not caught and reach the caller.
            return jsonParser.json.encodeToString(
                UnityGppData(usercentricsInstance.getGPPData())
            )
        }

        @JvmStatic
        fun getGPPString(): String? {
            return usercentricsInstance.getGPPString()
        }

        @JvmStatic
        @Throws(GppFieldError::class, GppUnsupportedSectionError::class, UsercentricsException::class)
        fun setGPPConsent(rawArgs: String) {
            // Malformed JSON throws from decodeFromString and is not caught here, unlike in init
            // and parseJsonMap. The declared GPP and Usercentrics exceptions from setGPPConsent
            // propagate in the same way.
            val args = jsonParser.json.decodeFromString<UnitySetGPPConsentArgs>(rawArgs)
            usercentricsInstance.setGPPConsent(
                sectionName = args.sectionName,
                fieldName = args.fieldName,
                value = args.resolveValue()
            )
        }

        @JvmStatic
        fun subscribeOnGppSectionChange() {
            UsercentricsEvent.onGppSectionChange(gppSectionChangeCallback())
        }

        @JvmStatic
        fun disposeOnGppSectionChangeSubscription() {
            UsercentricsEvent.getGppSectionChangeEvent().tearDown()
        }

        @JvmStatic
        @Throws(NotReadyException::class)
        fun getDpsMetadata(templateId: String): String {
            // Takes the first service whose templateId matches. No match, a null metadata or an
            // empty one all yield "{}", so Unity always gets a JSON object string. For example, an
            // unknown id returns "{}".
            val metadata = usercentricsInstance.getCMPData().services
                .firstOrNull { it.templateId == templateId }
                ?.metadata
            return if (metadata.isNullOrEmpty()) "{}" else metadata
        }

        @JvmStatic
        fun clearUserSession() {
            // Like the other notify and session calls below, this returns nothing and reports only
            // through the callbacks.
            usercentricsInstance.clearUserSession(
                onSuccess = clearUserSessionSuccessCallback(),
                onFailure = clearUserSessionErrorCallback()
            )
        }

        @JvmStatic
        fun notifyLoginSuccess() {
            usercentricsInstance.notifyLoginSuccess(
                onSuccess = notifyLoginSuccessCallback(),
                onFailure = notifyLoginSuccessErrorCallback()
            )
        }

        @JvmStatic
        fun notifySubscribeSuccess() {
            usercentricsInstance.notifySubscribeSuccess(
                onSuccess = notifySubscribeSuccessCallback(),
                onFailure = notifySubscribeSuccessErrorCallback()
            )
        }

        @JvmStatic
        fun notifySubscriptionLapsed() {
            usercentricsInstance.notifySubscriptionLapsed(
                onSuccess = notifySubscriptionLapsedCallback(),
                onFailure = notifySubscriptionLapsedErrorCallback()
            )
        }

        @JvmStatic
        fun handleLoginClicked(loginUrl: String?) {
            // A null URL becomes "", so the message payload is never null.
            sendLoginClickedMessage(loginUrl ?: "")
        }

        @JvmStatic
        fun handleSubscribeClicked(subscribeUrl: String?) {
            sendSubscribeClickedMessage(subscribeUrl ?: "")
        }

        @JvmStatic
        fun changeLanguage(language: String) {
            // The language switch completes asynchronously. Success or failure is reported to
            // Unity through the callbacks, not through a return value.
            usercentricsInstance.changeLanguage(
                language = language,
                onSuccess = changeLanguageSuccessCallback(),
                onFailure = changeLanguageErrorCallback()
            )
        }

        /**
         * Internal helpers can also be called from the callback factories elsewhere in this
         * module, while private ones are used only within this companion. Each helper pins one
         * handler name, so renaming a handler here changes which Unity method receives the
         * message.
         */
        internal fun sendInitSuccessMessage(readyStatusString: String?) =
            unityMessageSender.sendUnityMessage(UC_GAME_OBJECT_NAME, "HandleInitSuccess", readyStatusString)

        internal fun sendInitErrorMessage(errorMessage: String?) =
            unityMessageSender.sendUnityMessage(UC_GAME_OBJECT_NAME, "HandleInitError", errorMessage)

        private fun sendBannerResponse(predefinedUIResponseString: String?) =
            unityMessageSender.sendUnityMessage(UC_GAME_OBJECT_NAME, "HandleBannerResponse", predefinedUIResponseString)

        private fun sendLoginClickedMessage(loginUrl: String?) =
            unityMessageSender.sendUnityMessage(UC_GAME_OBJECT_NAME, "HandleLoginClicked", loginUrl)

        private fun sendSubscribeClickedMessage(subscribeUrl: String?) =
            unityMessageSender.sendUnityMessage(UC_GAME_OBJECT_NAME, "HandleSubscribeClicked", subscribeUrl)

        internal fun sendRestoreSuccessMessage(readyStatusString: String?) =
            unityMessageSender.sendUnityMessage(UC_GAME_OBJECT_NAME, "HandleRestoreSuccess", readyStatusString)

        internal fun sendRestoreErrorMessage(errorMessage: String?) =
            unityMessageSender.sendUnityMessage(UC_GAME_OBJECT_NAME, "HandleRestoreError", errorMessage)

        internal fun sendClearSuccessMessage(readyStatusString: String?) =
            unityMessageSender.sendUnityMessage(UC_GAME_OBJECT_NAME, "HandleClearSuccess", readyStatusString)

        internal fun sendClearErrorMessage(errorMessage: String?) =
            unityMessageSender.sendUnityMessage(UC_GAME_OBJECT_NAME, "HandleClearError", errorMessage)

        /**
         * Success for login, subscribe, lapse and language change carries no data, so these
         * helpers send "" as the payload.
         */
        internal fun sendNotifyLoginSuccessMessage() =
            unityMessageSender.sendUnityMessage(UC_GAME_OBJECT_NAME, "HandleNotifyLoginSuccess", "")

        internal fun sendNotifyLoginErrorMessage(errorMessage: String?) =
            unityMessageSender.sendUnityMessage(UC_GAME_OBJECT_NAME, "HandleNotifyLoginError", errorMessage)

        internal fun sendNotifySubscribeSuccessMessage() =
            unityMessageSender.sendUnityMessage(UC_GAME_OBJECT_NAME, "HandleNotifySubscribeSuccess", "")

        internal fun sendNotifySubscribeErrorMessage(errorMessage: String?) =
            unityMessageSender.sendUnityMessage(UC_GAME_OBJECT_NAME, "HandleNotifySubscribeError", errorMessage)

        internal fun sendNotifySubscriptionLapsedSuccessMessage() =
            unityMessageSender.sendUnityMessage(UC_GAME_OBJECT_NAME, "HandleNotifySubscriptionLapsedSuccess", "")

        internal fun sendNotifySubscriptionLapsedErrorMessage(errorMessage: String?) =
            unityMessageSender.sendUnityMessage(UC_GAME_OBJECT_NAME, "HandleNotifySubscriptionLapsedError", errorMessage)

        internal fun sendChangeLanguageSuccessMessage() =
            unityMessageSender.sendUnityMessage(UC_GAME_OBJECT_NAME, "HandleChangeLanguageSuccess", "")

        internal fun sendChangeLanguageErrorMessage(errorMessage: String?) =
            unityMessageSender.sendUnityMessage(UC_GAME_OBJECT_NAME, "HandleChangeLanguageError", errorMessage)

        /**
         * Receives the encoded TCF data produced after getTCFData's asynchronous request
         * completes.
         */
        internal fun sendTCFDataMessage(tcfData: String?) =
            unityMessageSender.sendUnityMessage(UC_GAME_OBJECT_NAME, "HandleTCFData", tcfData)

        internal fun sendOnConsentUpdatedMessage(updatedConsentEventString: String?) =
            unityMessageSender.sendUnityMessage(UC_GAME_OBJECT_NAME, "HandleOnConsentUpdated", updatedConsentEventString)

        internal fun sendOnConsentMediationMessage(mediationEventString: String?) =
            unityMessageSender.sendUnityMessage(UC_GAME_OBJECT_NAME, "HandleOnConsentMediation", mediationEventString)

        /**
         * Used by the GPP section-change subscription; it is delivered until
         * disposeOnGppSectionChangeSubscription tears the event down.
         */
        internal fun sendOnGppSectionChangeMessage(eventString: String?) =
            unityMessageSender.sendUnityMessage(UC_GAME_OBJECT_NAME, "HandleGppSectionChange", eventString)

    }
}
