// Stand-in for the consent SDK's (com.usercentrics.sdk, not served by any registry here) errors:
// its exception, the one thrown before the SDK is ready, and the error handed to failure callbacks.
package com.usercentrics.sdk.errors

open class UsercentricsException(message: String, cause: Throwable? = null) : Exception(message, cause)

class NotReadyException(
    message: String = "The SDK is not ready: call initialize and wait for isReady first.",
) : UsercentricsException(message)

class UsercentricsError(
    val message: String,
    val exception: UsercentricsException = UsercentricsException(message),
)
