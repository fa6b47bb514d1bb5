package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.CloudXInitializationConfiguration
import io.cloudx.sdk.internal.CXSdkContext

/** Where the SDK's initialization stands. */
internal sealed class InitializationState {
    object Uninitialized : InitializationState()
    object Initializing : InitializationState()

    /** Done: [sdkContext] holds the services of this session. */
    data class Initialized(val sdkContext: CXSdkContext) : InitializationState() {
        val configuration: CloudXInitializationConfiguration get() = sdkContext.configuration
    }
}

/** What wakes a waiting init retry at once: the network coming back, the app coming to the front. */
internal interface RetryTriggers {
    /** Arms the triggers; [onTrigger] may be called from any thread. */
    fun start(onTrigger: () -> Unit)
    fun stop()

    /** Whether a retry may run when its delay elapses, or must wait for a trigger. */
    fun allowsTimedRetry(): Boolean
}

/** One network adapter's initialization, as the readiness registry reports it. */
enum class AdapterInitStatus { NotStarted, Initializing, Ready, Failed }
