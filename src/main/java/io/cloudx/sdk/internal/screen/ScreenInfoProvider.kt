/*
 * Reads the display's pixel size and density from the context's resources, and shares one provider
 * per context holder through ContextSingleton.
 */
package io.cloudx.sdk.internal.screen

import android.content.Context
import io.cloudx.sdk.internal.util.ContextSingleton

internal data class ScreenInfo(val widthPx: Int, val heightPx: Int, val densityDpi: Int, val density: Float)

/** The display's size and density. */
internal class ScreenInfoProvider(private val context: Context) {
    /**
     * Display metrics are read on every call rather than cached.
     */
    fun getScreenInfo(): ScreenInfo = context.resources.displayMetrics.let {
        ScreenInfo(it.widthPixels, it.heightPixels, it.densityDpi, it.density)
    }

    companion object {
        private val singleton = ContextSingleton { ScreenInfoProvider(it) }
        fun instance(context: Context): ScreenInfoProvider = singleton.get(context)
    }
}
