package io.cloudx.sdk.internal.ads.fullscreen

import io.cloudx.sdk.internal.common.service.isProcessStarted

/** Reports whether the app process has started. */
internal object ProcessStartedCheck : () -> Boolean {
    /**
     * Implementing () -> Boolean lets this object be passed wherever a plain predicate is
     * expected.
     */
    override fun invoke() = isProcessStarted()
}
