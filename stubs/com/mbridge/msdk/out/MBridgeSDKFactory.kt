// Stand-in for Mintegral's SDK factory (com.mbridge.msdk.out.MBridgeSDKFactory, SDK 17.1.81).
package com.mbridge.msdk.out

import com.mbridge.msdk.system.MBridgeSDKImpl

object MBridgeSDKFactory {
    private val sdk by lazy { MBridgeSDKImpl() }

    @JvmStatic
    fun getMBridgeSDK(): MBridgeSDKImpl = sdk
}
