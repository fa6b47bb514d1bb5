// Stand-in for MobileFuse's SDK entry (com.mobilefuse.sdk.MobileFuse, SDK 1.12.0), an ad service that no
// registry here serves: the privacy preferences it is given are kept. No network traffic.
package com.mobilefuse.sdk

import com.mobilefuse.sdk.privacy.MobileFusePrivacyPreferences

object MobileFuse {
    var privacyPreferences: MobileFusePrivacyPreferences = MobileFusePrivacyPreferences.Builder().build()
        private set

    @JvmStatic
    fun setPrivacyPreferences(preferences: MobileFusePrivacyPreferences) {
        privacyPreferences = preferences
    }
}
