/*
 * Passes CloudX privacy settings to the MobileFuse SDK. It derives a US privacy string from the
 * manual do-not-sell value, adds it to a preferences builder only when one is returned, and then
 * applies the built preferences globally.
 */
package io.cloudx.adapter.mobilefuse

import com.mobilefuse.sdk.MobileFuse
import com.mobilefuse.sdk.privacy.MobileFusePrivacyPreferences
import io.cloudx.sdk.adapter.CloudXAdapterPrivacyHandler
import io.cloudx.sdk.adapter.CloudXAdapterPrivacyParams

internal object PrivacyHandler : CloudXAdapterPrivacyHandler() {
    override fun updatePrivacySettings(params: CloudXAdapterPrivacyParams) {
        val settings = params.settings
        val logger = params.logger
        val builder = MobileFusePrivacyPreferences.Builder()

        // Only the US privacy string is forwarded.
        usPrivacyStringFor(settings.manualIsDoNotSell)?.let { usPrivacyString ->
            builder.setUsPrivacyConsentString(usPrivacyString)
            logger.d("MobileFuse US privacy string: $usPrivacyString")
        }

        // The preferences are applied on every call, including when no US privacy string was
        // added.
        MobileFuse.setPrivacyPreferences(builder.build())
    }
}
