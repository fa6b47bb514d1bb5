package io.cloudx.sdk.internal.privacy

import android.content.Context
import io.cloudx.sdk.adapter.CloudXAdapterPrivacySettings
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.initialization.AdapterFactories
import org.json.JSONObject

/** The publisher's privacy choices for this process; null where not set. */
internal object ManualPrivacyState {
    @Volatile var hasUserConsent: Boolean? = null
    @Volatile var isAgeRestrictedUser: Boolean? = null
    @Volatile var isDoNotSell: Boolean? = null

    fun clear() {
        hasUserConsent = null
        isAgeRestrictedUser = null
        isDoNotSell = null
    }
}

/** Reads the privacy choices for the config request and the adapters. */
internal class PrivacyService(private val state: ManualPrivacyState = ManualPrivacyState) {
    fun settings(): CloudXAdapterPrivacySettings =
        CloudXAdapterPrivacySettings(state.hasUserConsent, state.isAgeRestrictedUser, state.isDoNotSell)

    /** The `privacy` object of the config request. */
    fun toJson(): JSONObject = settings().let {
        JSONObject().putOpt("hasUserConsent", it.hasUserConsent)
            .putOpt("isAgeRestrictedUser", it.isAgeRestrictedUser)
            .putOpt("doNotSell", it.manualIsDoNotSell)
    }
}

/** Hands the privacy choices to every installed adapter's privacy handler. */
internal class PrivacyForwarder(
    private val context: Context,
    private val adapterFactories: AdapterFactories,
    private val privacyService: PrivacyService,
) {
    private val logger = CXLogger.forComponent("PrivacyForwarder")

    @Volatile
    private var listening = false

    /** Forwards the current choices now. */
    fun startListening() {
        listening = true
        forward()
    }

    fun stopListening() {
        listening = false
    }

    fun forward() {
        if (!listening) return
        val settings = privacyService.settings()
        for ((network, handler) in adapterFactories.privacyHandlers) {
            runCatching {
                handler.updatePrivacySettings(AdapterParamsFactory.createPrivacyParams(context, settings, network.networkName))
            }.onFailure { logger.w("Privacy update failed for ${network.networkName}", it) }
        }
    }
}
