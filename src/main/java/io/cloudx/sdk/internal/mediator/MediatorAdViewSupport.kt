package io.cloudx.sdk.internal.mediator

import android.content.Context
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.internal.ads.banner.AdViewWrapper
import io.cloudx.sdk.internal.ads.banner.CXAdViewContainer
import io.cloudx.sdk.internal.ads.nativead.NativeAdapterWrapper
import io.cloudx.sdk.internal.common.service.TimeProviderService

/** Builds the wrapper of a banner or MREC mediator attempt. */
internal class MediatorAdViewWrapperFactory(
    private val context: Context,
    private val mediatorFactories: MediatorFactories,
) {
    /** No banner mediator type exists, so the step is skipped. */
    @Suppress("LongParameterList", "UNUSED_PARAMETER")
    fun create(
        adUnitId: String,
        adSize: CloudXAdViewSize,
        attempt: MediatorAttempt,
        tracker: MediatorAdLifecycleTracker,
        container: CXAdViewContainer,
        placement: String,
        customData: String,
    ): AdViewWrapper? = null
}

/** Builds the wrapper of a native mediator attempt. */
internal class MediatorNativeWrapperFactory(
    private val appContext: Context,
    private val mediatorFactories: MediatorFactories,
    private val timeProvider: TimeProviderService,
) {
    /** No native mediator type exists, so the step is skipped. */
    @Suppress("UNUSED_PARAMETER")
    fun create(
        sdkAdUnitId: String,
        attempt: MediatorAttempt,
        tracker: MediatorAdLifecycleTracker,
        placement: String,
        customData: String,
    ): NativeAdapterWrapper? = null
}
