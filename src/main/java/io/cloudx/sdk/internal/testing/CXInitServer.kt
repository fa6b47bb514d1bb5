package io.cloudx.sdk.internal.testing

/**
 * The init server the SDK fetches its config from. [Production] is CloudX's ad service, which is
 * not part of this project: its address is a placeholder that resolves nowhere. The example host
 * and the tests point [CXDebugConfig.initServer] at the local stand-in through [Custom].
 */
sealed class CXInitServer(val url: String) {
    object Production : CXInitServer("https://init.cloudx.invalid/sdk/init")

    class Custom(url: String) : CXInitServer(url)
}
