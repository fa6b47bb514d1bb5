package io.cloudx.sdk

/** What the SDK is initialized with: the publisher's app key and, from a plug-in, its version. */
data class CloudXInitializationConfiguration(
    val appKey: String,
    val pluginVersion: String? = null,
)

/** Answered on the main thread once initialization succeeds or fails for good. */
interface CloudXInitializationListener {
    fun onInitialized(configuration: CloudXInitializationConfiguration)
    fun onInitializationFailed(error: CloudXError)
}
