/*
 * Singleton no-argument callback that reports a lapsed subscription through UsercentricsUnity's
 * lapsed success message.
 */
package com.usercentrics.sdk.unity

internal object NotifySubscriptionLapsedAction : () -> Unit {
    override fun invoke() {
        UsercentricsUnity.sendNotifySubscriptionLapsedSuccessMessage()
    }
}
