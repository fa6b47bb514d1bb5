/*
 * Passes a consent decision on to Braze by turning its SDK on or off with the stored Android
 * context. The Boolean result tells the caller whether the decision was applied.
 */
package com.usercentrics.sdk.mediation.sdk

import android.content.Context
import com.braze.Braze
import com.usercentrics.sdk.log.UsercentricsLogger
import com.usercentrics.sdk.mediation.MediationSDK
import com.usercentrics.sdk.models.common.UsercentricsVariant

internal class BrazeMediationSDK(
    override val name: String,
    override val logger: UsercentricsLogger,
    private val context: Context?,
) : MediationSDK(name, logger) {

    override fun apply(consent: Boolean, variant: UsercentricsVariant): Boolean {
        val ctx = context
        if (ctx == null) {
            logger.debug("Braze consent not applied: no context available")
            return false
        }

        return try {
            // This lookup and the Braze calls below can throw. Any throwable, such as a missing
            // class, is logged and reported as false.
            Class.forName("com.braze.Braze")

            if (consent) {
                Braze.enableSdk(ctx)
            } else {
                Braze.disableSdk(ctx)
            }

            true
        } catch (e: Throwable) {
            logException(e)
            false
        }
    }
}
