// Stand-in for Mintegral's SDK entry (com.mbridge.msdk.MBridgeSDK via MBridgeSDKFactory, SDK 17.1.81), an
// ad service that no registry here serves: init answers at once, succeeding for a non-blank app id and
// key. No network traffic.
package com.mbridge.msdk.system

import android.content.Context
import standin.AdScreen

interface SDKInitStatusListener {
    fun onInitSuccess()
    fun onInitFail(errorMsg: String?)
}

class MBridgeSDKImpl internal constructor() {
    var isInitialized = false
        private set

    fun getMBConfigurationMap(appId: String, appKey: String): Map<String, String> =
        mapOf("appId" to appId, "appKey" to appKey)

    fun init(config: Map<String, String>, context: Context, listener: SDKInitStatusListener?) {
        val ok = !config["appId"].isNullOrBlank() && !config["appKey"].isNullOrBlank()
        isInitialized = ok
        AdScreen.post { if (ok) listener?.onInitSuccess() else listener?.onInitFail("Invalid app id or key") }
    }
}
