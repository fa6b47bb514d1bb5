package io.cloudx.sdk.internal.connector

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdRevenueListener

/** Hands each impression's revenue to the publisher's revenue listener. */
internal object AdRevenueDispatcher {
    /** Revenue of a CloudX auction fill. */
    fun dispatch(ad: CloudXAd, listener: CloudXAdRevenueListener?) {
        listener?.onAdRevenuePaid(ad)
    }

    /** Revenue of an external mediator's fill, which the mediator reports itself. */
    fun dispatchToAdListener(ad: CloudXAd, listener: CloudXAdRevenueListener?) {
        listener?.onAdRevenuePaid(ad)
    }
}
