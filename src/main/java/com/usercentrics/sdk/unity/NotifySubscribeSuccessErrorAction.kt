/*
 * Singleton error callback that converts the error's exception with toString and sends that text
 * to UsercentricsUnity as a subscribe error message.
 */
package com.usercentrics.sdk.unity

import com.usercentrics.sdk.errors.UsercentricsError

internal object NotifySubscribeSuccessErrorAction: (UsercentricsError) -> Unit {
    override fun invoke(error: UsercentricsError) {
        UsercentricsUnity.sendNotifySubscribeErrorMessage(error.exception.toString())
    }
}
