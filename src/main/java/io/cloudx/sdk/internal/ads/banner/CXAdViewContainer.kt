package io.cloudx.sdk.internal.ads.banner

import android.view.View

/** Where an ad view's loaded banner views go: the public ad view adds and removes them. */
internal interface CXAdViewContainer {
    fun onAdd(view: View)
    fun onRemove(view: View)
}

/** The publisher's wish for an adaptive banner: the slot's width and, if set, its tallest height, in dp. */
internal data class AdaptiveBannerRequest(val widthDp: Int, val maxHeightDp: Int? = null)
