package io.cloudx.adapter.googlewaterfall.prefetch

import com.google.android.libraries.ads.mobile.sdk.banner.AdView
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAd
import com.google.android.libraries.ads.mobile.sdk.common.AdValue

/**
 * Loaded banner: the [AdView] it was loaded into and the resulting [BannerAd].
 */
internal class AdmobBannerAd(val adView: AdView, val bannerAd: BannerAd) {
    // Callbacks invoked from the event callback installed on the BannerAd
    // after onAdLoaded.
    var onImpression: (() -> Unit)? = null
    var onClick: (() -> Unit)? = null
    var onPaid: ((AdValue) -> Unit)? = null
    /**
     * Driven by the banner's full-screen content shown and dismissed events respectively.
     */
    var onExpand: (() -> Unit)? = null
    var onCollapse: (() -> Unit)? = null

}
