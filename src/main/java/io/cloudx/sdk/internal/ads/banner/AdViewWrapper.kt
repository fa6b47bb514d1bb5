package io.cloudx.sdk.internal.ads.banner

import android.content.Context
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.internal.ads.LastErrorEvent
import io.cloudx.sdk.internal.ads.TransferableFillWrapper
import io.cloudx.sdk.internal.bid.BidDeadline
import kotlinx.coroutines.flow.SharedFlow

/** A banner or MREC ad of one ad network: it loads a view and puts it into the ad view's container. */
internal interface AdViewWrapper : TransferableFillWrapper, LastErrorEvent {
    val event: SharedFlow<AdViewWrapperEvent>

    /** True when refresh waits while the ad is displayed over the app (from Show until Hide). */
    val suspendsRefreshWhileDisplayed: Boolean

    /** Time after which this fill must not be shown. */
    val deadline: BidDeadline

    /** The context of the loaded view, null before a load. */
    val viewContext: Context?

    /** True when the fill may move to another ad view. */
    val isTransferable: Boolean

    /** When the adapter reported its view, on the uptime clock. */
    val loadedAtUptimeMs: Long

    fun rebindAdViewContainer(container: CXAdViewContainer)
    fun attachToAdViewContainer()
    fun onVisibleInAdViewContainer()
    fun setRefreshSuspensionListener(listener: ((Boolean) -> Unit)?)
    fun suspendRendering()
    fun resumeRendering()
}

/** What a banner adapter reports, as the manager hears it. */
internal sealed class AdViewWrapperEvent {
    data class Load(val ad: CloudXAd) : AdViewWrapperEvent()
    data class Error(val error: CloudXError) : AdViewWrapperEvent()
    data object Show : AdViewWrapperEvent()
    data class Impression(val ad: CloudXAd) : AdViewWrapperEvent()
    data object Click : AdViewWrapperEvent()
    data object Hide : AdViewWrapperEvent()
    data object Expand : AdViewWrapperEvent()
    data object Collapse : AdViewWrapperEvent()
}
