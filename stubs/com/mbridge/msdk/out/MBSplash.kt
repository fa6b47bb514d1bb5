// Stand-in for Mintegral's splash (app-open) ad (com.mbridge.msdk.out.MBSplashHandler and its listeners,
// SDK 17.1.81), an ad service that no registry here serves. preLoadByToken(token) fills when the SDK is
// initialized and the token is not blank, else the load fails; show(container, token) puts a plain
// ad view into the container: shown, and a tap on it dismisses it. No network traffic.
package com.mbridge.msdk.out

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import standin.AdScreen

interface MBSplashLoadListener {
    fun onLoadSuccessed(ids: MBridgeIds, reqType: Int)
    fun onLoadFailed(ids: MBridgeIds, msg: String?, reqType: Int)
    fun isSupportZoomOut(ids: MBridgeIds, support: Boolean)
}

interface MBSplashShowListener {
    fun onShowSuccessed(ids: MBridgeIds)
    fun onShowFailed(ids: MBridgeIds, msg: String?)
    fun onAdClicked(ids: MBridgeIds)
    fun onDismiss(ids: MBridgeIds, type: Int)
    fun onAdTick(ids: MBridgeIds?, millisUntilFinished: Long)
    fun onZoomOutPlayFinish(ids: MBridgeIds)
    fun onZoomOutPlayStart(ids: MBridgeIds)
}

class MBSplashHandler(private val placementId: String, private val unitId: String) {
    constructor(activity: Activity, placementId: String, unitId: String) : this(placementId, unitId)

    private var loadListener: MBSplashLoadListener? = null
    private var showListener: MBSplashShowListener? = null
    private var token: String? = null
    val creativeIdWithUnitId: String? get() = token?.let { "$unitId-${it.hashCode().toUInt()}" }

    fun setSplashLoadListener(listener: MBSplashLoadListener?) {
        loadListener = listener
    }

    fun setSplashShowListener(listener: MBSplashShowListener?) {
        showListener = listener
    }

    fun preLoadByToken(token: String) {
        val ids = MBridgeIds(placementId, unitId, token)
        AdScreen.post {
            if (!MBridgeSDKFactory.getMBridgeSDK().isInitialized || token.isBlank()) {
                loadListener?.onLoadFailed(ids, "no ads available", 1)
            } else {
                this.token = token
                loadListener?.onLoadSuccessed(ids, 1)
            }
        }
    }

    fun isReady(token: String): Boolean = token.isNotEmpty() && this.token == token

    fun show(container: ViewGroup, token: String) {
        val ids = MBridgeIds(placementId, unitId, token)
        if (!isReady(token)) {
            showListener?.onShowFailed(ids, "not ready")
            return
        }
        this.token = null
        container.addView(TextView(container.context).apply {
            text = "Mintegral splash ad, unit $unitId"
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.DKGRAY)
            setOnClickListener {
                container.removeView(this)
                showListener?.onDismiss(ids, 1)
            }
        }, ViewGroup.LayoutParams(-1, -1))
        showListener?.onShowSuccessed(ids)
    }

    fun onDestroy() {
        token = null
        loadListener = null
        showListener = null
    }
}
