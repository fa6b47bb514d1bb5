package io.cloudx.sdk.internal.testing

/**
 * The init server the SDK fetches its config from. [Production] is CloudX's ad service, which is
 * not part of this project: its address is a placeholder that resolves nowhere. [Custom] is any
 * other init server, given by its URL, that [CXDebugConfig.initServer] can point the SDK at.
 */
sealed class CXInitServer(val url: String) {
    object Production : CXInitServer("https://init.cloudx.invalid/sdk/init")

    class Custom(url: String) : CXInitServer(url)
}
