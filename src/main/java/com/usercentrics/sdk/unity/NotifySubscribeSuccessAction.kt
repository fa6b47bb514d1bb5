/*
 * Singleton no-argument callback that forwards a subscribe success notification to
 * UsercentricsUnity.
 */
package com.usercentrics.sdk.unity

internal object NotifySubscribeSuccessAction : () -> Unit {
    override fun invoke() {
        UsercentricsUnity.sendNotifySubscribeSuccessMessage()
    }
}
