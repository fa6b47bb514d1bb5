package io.cloudx.sdk.internal.bid

import android.content.Context
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.appinfo.AppInfoProvider
import io.cloudx.sdk.internal.deviceinfo.DeviceInfoProvider
import org.json.JSONObject

/** The device and app signals a bid request carries. */
internal fun interface BidSignalsProvider {
    suspend fun collect(adType: AdType, adUnitId: String): JSONObject
}

/** Refills the bidders' tokens after an auction used them. */
internal fun interface BidTokenRefiller {
    fun onAuctionCompleted(adType: AdType)
}

/** Reads the signals from the device and app info of [context]: OpenRTB's `device` and `app`. */
internal class ContextBidSignalsProvider(context: Context) : BidSignalsProvider {
    private val appContext = context.applicationContext

    override suspend fun collect(adType: AdType, adUnitId: String): JSONObject {
        val device = DeviceInfoProvider.instance(appContext).getDeviceInfo()
        val app = AppInfoProvider.instance(appContext).getAppInfo()
        return JSONObject()
            .put(
                "device",
                JSONObject()
                    .put("os", device.os)
                    .put("osv", device.osVersion)
                    .put("make", device.manufacturer)
                    .put("model", device.model)
                    .put("devicetype", if (device.isTablet) 5 else 4)
                    .put("language", device.language)
                    .put("carrier", device.mobileCarrier),
            )
            .put("app", JSONObject().put("bundle", app.packageName).put("ver", app.appVersion))
    }
}
