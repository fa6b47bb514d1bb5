package io.cloudx.sdk.internal.ads.cachedbid

import android.content.Context
import android.provider.Settings

internal class AndroidAutoTimeProvider(private val context: Context) : AutoTimeProvider {
    /**
     * Any failure reading the setting yields false, so the clock is then treated as untrusted.
     */
    override fun isAutoTime(): Boolean = try {
        Settings.Global.getInt(context.contentResolver, Settings.Global.AUTO_TIME) == 1
    } catch (_: Exception) {
        false
    }
}

/** Whether the device clock is set automatically, so wall-clock ages can be trusted. */
internal interface AutoTimeProvider {
    fun isAutoTime(): Boolean
}
