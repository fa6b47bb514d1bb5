/*
 * Singleton error callback that converts the error's exception with toString and sends that text
 * to UsercentricsUnity as a login error message.
 */
package com.usercentrics.sdk.unity

import com.usercentrics.sdk.errors.UsercentricsError

internal object NotifyLoginSuccessErrorAction: (UsercentricsError) -> Unit {
    override fun invoke(error: UsercentricsError) {
        UsercentricsUnity.sendNotifyLoginErrorMessage(error.exception.toString())
    }
}
