package com.usercentrics.sdk.unity

import com.usercentrics.sdk.UsercentricsInternal
import com.usercentrics.sdk.UsercentricsSDK

interface IUnityUsercentricsInstanceProvider {
    fun provide(): UsercentricsSDK
}

/**
 * Hands out the SDK that init made ready; before that it throws NotReadyException.
 */
class UnityUsercentricsInstanceProvider : IUnityUsercentricsInstanceProvider {
    override fun provide(): UsercentricsSDK = UsercentricsInternal.instance
}
