/*
 * Singleton no-argument callback that forwards a login success notification to UsercentricsUnity.
 */
package com.usercentrics.sdk.unity

internal object NotifyLoginSuccessAction : () -> Unit {
    override fun invoke() {
        UsercentricsUnity.sendNotifyLoginSuccessMessage()
    }
}
