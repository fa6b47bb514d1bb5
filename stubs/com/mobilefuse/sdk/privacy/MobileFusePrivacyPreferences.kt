// Stand-in for MobileFuse's privacy preferences (com.mobilefuse.sdk.privacy.MobileFusePrivacyPreferences,
// SDK 1.12.0): the US privacy string.
package com.mobilefuse.sdk.privacy

class MobileFusePrivacyPreferences private constructor(val usPrivacyConsentString: String?) {
    class Builder {
        private var usPrivacy: String? = null

        fun setUsPrivacyConsentString(value: String) = apply { usPrivacy = value }
        fun build() = MobileFusePrivacyPreferences(usPrivacy)
    }
}
