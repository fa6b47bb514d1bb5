package io.cloudx.sdk.internal

import io.cloudx.sdk.CloudXError

/** The cause of an error the ad service answered: its own error code, and the config of a no-fill. */
internal class ServerAnswer(
    val wireErrorCode: Int?,
    val noFillConfigPayload: String?,
) : Exception("Ad service answer ${wireErrorCode ?: ""}")

/** The ad service's own code for this error, when it gave one. */
internal val CloudXError.wireErrorCode: Int? get() = (cause as? ServerAnswer)?.wireErrorCode

/** The config payload in force when the ad service answered no fill. */
internal val CloudXError.noFillConfigPayload: String? get() = (cause as? ServerAnswer)?.noFillConfigPayload
