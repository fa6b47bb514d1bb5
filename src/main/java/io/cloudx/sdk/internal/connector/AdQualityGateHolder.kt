package io.cloudx.sdk.internal.connector

import io.cloudx.sdk.CloudXAdQualityGate
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.ads.AdWrapper

/**
 * Holds the publisher's ad-quality gate, if one is set, and follows each judged ad through its
 * display, click, close and destroy.
 */
internal object AdQualityGateHolder {
    private val logger = CXLogger.forComponent("AdQualityGateHolder")

    @Volatile
    var gate: CloudXAdQualityGate? = null

    fun get(): CloudXAdQualityGate? = gate

    /** The revoke a request hands the gate: it withdraws [wrapper]'s fill through its revoker. */
    fun buildRevoke(wrapper: AdWrapper): (String) -> Unit = { reason ->
        logger.i("Ad-quality gate revoked a fill: $reason")
        wrapper.adQualityRevoker?.invoke(reason)
    }

    fun notifyDisplayed(wrapper: AdWrapper) = note("displayed", wrapper)

    fun notifyClicked(wrapper: AdWrapper) = note("clicked", wrapper)

    fun notifyClosed(wrapper: AdWrapper) = note("closed", wrapper)

    /** A destroyed ad can no longer be revoked. */
    fun notifyDestroyed(wrapper: AdWrapper) {
        note("destroyed", wrapper)
        wrapper.adQualityRevoker = null
    }

    private fun note(event: String, wrapper: AdWrapper) {
        if (gate != null) logger.d("Judged ad $event: ${wrapper.adQualityRequest?.auctionId}")
    }
}
