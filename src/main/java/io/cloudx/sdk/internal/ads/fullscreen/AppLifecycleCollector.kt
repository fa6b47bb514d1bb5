package io.cloudx.sdk.internal.ads.fullscreen

import androidx.lifecycle.Lifecycle
import kotlinx.coroutines.flow.FlowCollector

internal class AppLifecycleCollector(
    private val manager: FullscreenAdManager<*, *>,
) : FlowCollector<Lifecycle.Event> {
    override suspend fun emit(value: Lifecycle.Event) {
        // Only ON_START and ON_STOP reach the manager; every other lifecycle event is ignored.
        when (value) {
            Lifecycle.Event.ON_START -> manager.onAppStarted()
            Lifecycle.Event.ON_STOP -> manager.onAppStopped()
            else -> Unit
        }
    }
}
