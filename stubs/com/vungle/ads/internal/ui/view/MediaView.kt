// Stand-in for the Liftoff Vungle SDK's native media view (com.vungle.ads.internal.ui.view.MediaView,
// SDK 7.7.9): a plain FrameLayout; the stand-in plays no video.
package com.vungle.ads.internal.ui.view

import android.content.Context
import android.widget.FrameLayout

class MediaView(context: Context) : FrameLayout(context)
