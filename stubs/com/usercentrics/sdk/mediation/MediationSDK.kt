// Stand-in for the consent SDK's base of its mediation adapters: each one passes the user's consent
// on to one third-party SDK (name) and tells whether it could.
package com.usercentrics.sdk.mediation

import com.usercentrics.sdk.log.UsercentricsLogger
import com.usercentrics.sdk.models.common.UsercentricsVariant

abstract class MediationSDK(open val name: String, open val logger: UsercentricsLogger) {
    abstract fun apply(consent: Boolean, variant: UsercentricsVariant): Boolean

    fun logException(e: Throwable) {
        logger.debug("Consent not applied to $name: $e")
    }
}
