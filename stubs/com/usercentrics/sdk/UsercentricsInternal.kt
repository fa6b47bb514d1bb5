// Stand-in for the consent SDK's (com.usercentrics.sdk, not served by any registry here) entry:
// initialize takes the options and makes the SDK ready, or records why it can't; isReady answers
// with the ready status or that failure. It also keeps the consent sessions by controller id, the
// part the real SDK's backend holds, so that a session can be restored.
package com.usercentrics.sdk

import android.content.Context
import com.usercentrics.sdk.errors.NotReadyException
import com.usercentrics.sdk.errors.UsercentricsError
import com.usercentrics.sdk.log.UsercentricsLogger
import com.usercentrics.sdk.mediation.sdk.BrazeMediationSDK
import com.usercentrics.sdk.monitoring.SdkMonitor
import com.usercentrics.sdk.monitoring.SdkMonitorArming

object UsercentricsInternal {
    @Volatile
    private var sdk: UsercentricsSDK? = null

    @Volatile
    private var failure: UsercentricsError? = null

    internal val sessions = java.util.concurrent.ConcurrentHashMap<String, UsercentricsSession>()

    val instance: UsercentricsSDK
        get() = sdk ?: throw NotReadyException()

    fun initialize(options: UsercentricsOptions, context: Context?) {
        val language = options.defaultLanguage.ifEmpty { options.settings.language }
        val problem = when {
            options.settingsId.isBlank() && options.ruleSetId.isBlank() -> "Options need a settingsId or a ruleSetId."
            options.settingsId.isNotBlank() && options.ruleSetId.isNotBlank() -> "Options take a settingsId or a ruleSetId, not both."
            language !in options.settings.languagesAvailable -> "Language '$language' is not available in the settings."
            else -> null
        }
        sdk = if (problem == null) UsercentricsSDK(options, language, listOf(BrazeMediationSDK("Braze", UsercentricsLogger(), context?.applicationContext))) else null
        failure = problem?.let { UsercentricsError(it) }
        // Once ready at a known location, crash monitoring arms where the region allows it.
        if (problem == null) SdkMonitorArming.armIfRegionAllowed(options.location, options.settingsId.ifBlank { options.ruleSetId }, isOffline = false, isActive = true)
        SdkMonitor.addBreadcrumb("initialize: ${problem ?: "ready"}", "initialize")
    }

    fun isReady(onSuccess: (UsercentricsReadyStatus) -> Unit, onFailure: (UsercentricsError) -> Unit) {
        val ready = sdk
        if (ready != null) {
            onSuccess(ready.readyStatus())
        } else {
            onFailure(failure ?: NotReadyException().let { UsercentricsError(it.message.orEmpty(), it) })
        }
    }
}
