package io.cloudx.sdk.internal

import android.content.Context
import io.cloudx.sdk.internal.connectioninfo.ConnectionInfoProvider
import io.cloudx.sdk.internal.httpclient.CloudXHttpClient
import io.cloudx.sdk.internal.httpclient.UserAgentProvider
import io.cloudx.sdk.internal.util.ThreadUtils
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Starts, at initialize(), what the first requests will need: the init host's connection. */
internal object StartupWarm {
    fun onInitialize(appContext: Context) {
        CloudXHttpClient.prewarmUnifiedHost(appContext)
        CXDeviceSignalWarmUp.start(appContext)
    }

    fun onDeinitialize() = Unit
}

/** Reads the slow device signals (User-Agent, connection type) once, off the caller's thread. */
internal object CXDeviceSignalWarmUp {
    private val scope = ThreadUtils.createIOScope("CXDeviceSignalWarmUp")

    @Volatile
    private var pending: Job? = null

    fun start(appContext: Context) {
        pending = scope.launch {
            runCatching { UserAgentProvider.instance(appContext).userAgentOrNull() }
            runCatching { ConnectionInfoProvider.instance(appContext).getConnectionInfo() }
        }
    }

    fun cancelPending() {
        pending?.cancel()
        pending = null
    }
}
