package io.cloudx.sdk.internal.ads.coordinator

import android.content.Context
import android.content.Intent

/** Told where each load's fill came from ("auction", "preload", "sdk_reload", …). */
internal interface FillSourceNotifier {
    fun notifyLoadSuccess(adUnitId: String, auctionId: String, source: String)
}

internal object NoopFillSourceNotifier : FillSourceNotifier {
    override fun notifyLoadSuccess(adUnitId: String, auctionId: String, source: String) = Unit
}

/** Sends each fill source as an app-local broadcast, for the app's own tools to read. */
internal class BroadcastFillSourceNotifier(private val context: Context) : FillSourceNotifier {
    override fun notifyLoadSuccess(adUnitId: String, auctionId: String, source: String) {
        context.sendBroadcast(
            Intent(ACTION)
                .setPackage(context.packageName)
                .putExtra("adUnitId", adUnitId)
                .putExtra("auctionId", auctionId)
                .putExtra("source", source)
        )
    }

    companion object {
        const val ACTION = "io.cloudx.sdk.FILL_SOURCE"
    }
}
