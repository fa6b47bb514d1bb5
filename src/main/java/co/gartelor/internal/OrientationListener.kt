/*
 * Receives configuration callbacks and reduces the orientation to landscape or portrait. When that
 * differs from the tracker's stored value, it stores the new value and launches an
 * OrientationSyncJob on the tracker's scope.
 */
package co.gartelor.internal

import android.content.ComponentCallbacks
import android.content.res.Configuration
import co.gartelor.sdk.api.debug
import kotlinx.coroutines.launch

internal class OrientationListener(private val owner: AppLifecycleTracker) : ComponentCallbacks {
    override fun onConfigurationChanged(newConfig: Configuration) {
        // Any value other than landscape, including undefined, counts as portrait.
        val orientation = if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            "landscape"
        } else {
            "portrait"
        }
        // Configuration changes that keep the same orientation, such as a locale change, stop
        // here, so a sync runs only on an actual switch.
        if (orientation == owner.orientation) {
            return
        }
        owner.orientation = orientation
        owner.logger.debug("Gartelor.Lifecycle", "Orientation changed to $orientation")
        owner.scope.launch {
            OrientationSyncJob(owner, orientation).run()
        }
    }

    override fun onLowMemory() {}
}
