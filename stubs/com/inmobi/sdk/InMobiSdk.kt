// Stand-in for InMobi's SDK entry (com.inmobi.sdk.InMobiSdk, InMobi Ads SDK 11.5.0), an ad service that
// no registry here serves: init answers at once for a non-blank account id, and the mute setting is kept.
// No network traffic.
package com.inmobi.sdk

import android.content.Context

object InMobiSdk {
    private var initialized = false
    var isMuted = false
        private set

    @JvmStatic
    fun init(context: Context, accountId: String, consent: org.json.JSONObject?, listener: (Error?) -> Unit) {
        initialized = accountId.isNotBlank()
        listener(if (initialized) null else Error("Invalid account id"))
    }

    @JvmStatic
    fun isSDKInitialized(): Boolean = initialized

    @JvmStatic
    fun setApplicationMuted(muted: Boolean) {
        isMuted = muted
    }
}
