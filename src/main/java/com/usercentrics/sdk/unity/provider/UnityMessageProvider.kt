package com.usercentrics.sdk.unity.provider

import com.unity3d.player.UnityPlayer

class UnityMessageProvider {
    fun provide(): UnityMessageSender = sender

    private companion object {
        val sender = UnityMessageSender()
    }
}

/**
 * Sends a message to a method of a Unity game object. Unity takes a string, so a null payload
 * goes as an empty one.
 */
class UnityMessageSender {
    fun sendUnityMessage(gameObject: String, method: String, message: String?) {
        UnityPlayer.UnitySendMessage(gameObject, method, message ?: "")
    }
}
