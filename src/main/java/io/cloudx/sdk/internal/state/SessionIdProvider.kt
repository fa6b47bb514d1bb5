package io.cloudx.sdk.internal.state

import java.util.UUID

/** A new id for each SDK session, sent with the config request. */
internal object SessionIdProvider {
    fun newSessionId(): String = UUID.randomUUID().toString()
}
