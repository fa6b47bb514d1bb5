package io.cloudx.adapter.googlewaterfall.prefetch

import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAd

/**
 * Loaded native ad wrapping [ad].
 */
internal class AdmobNativeAd(val ad: NativeAd) {
    // Native impression and click callbacks.
    var onImpression: (() -> Unit)? = null
    var onClick: (() -> Unit)? = null
}
