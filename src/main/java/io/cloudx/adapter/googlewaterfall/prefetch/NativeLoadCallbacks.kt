/*
 * Receives the outcome of a native ad load: either the loaded NativeAd or an error code.
 */
package io.cloudx.adapter.googlewaterfall.prefetch

import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError
import com.google.android.libraries.ads.mobile.sdk.common.ResponseInfo
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAd

/** Listener for a native ad load. */
internal interface NativeLoadCallbacks {
    fun onNativeLoaded(ad: NativeAd)
    /**
     * Response info may be null.
     */
    fun onFailed(code: LoadAdError.ErrorCode, info: ResponseInfo?)
}
