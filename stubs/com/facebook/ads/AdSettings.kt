// Stand-in for Meta Audience Network's settings (com.facebook.ads.AdSettings, SDK 6.22.0): test mode
// and debug build are kept. No network traffic.
package com.facebook.ads

object AdSettings {
    var isTestMode = false
        private set
    var isDebugBuild = false
        private set

    @JvmStatic
    fun setTestMode(enabled: Boolean) {
        isTestMode = enabled
    }

    @JvmStatic
    fun setDebugBuild(enabled: Boolean) {
        isDebugBuild = enabled
    }
}
