package io.cloudx.sdk.internal.ads.fullscreen

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * The default [HostActivityObserver]: the host's app leaves the foreground when none of its
 * activities, the ad's included, is started any more.
 */
internal object ApplicationHostActivityObserver : HostActivityObserver {
    override fun watch(
        activity: Activity,
        onAdActivityLeftForeground: () -> Unit,
        onAdActivityReturnedToForeground: () -> Unit,
    ): AutoCloseable {
        val application = activity.application
        val callbacks = object : Application.ActivityLifecycleCallbacks {
            // The host itself is started while it shows the ad.
            private var started = 1

            override fun onActivityStarted(activity: Activity) {
                if (started++ == 0) onAdActivityReturnedToForeground()
            }

            override fun onActivityStopped(activity: Activity) {
                if (--started == 0) onAdActivityLeftForeground()
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
            override fun onActivityResumed(activity: Activity) = Unit
            override fun onActivityPaused(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
            override fun onActivityDestroyed(activity: Activity) = Unit
        }
        application.registerActivityLifecycleCallbacks(callbacks)
        return AutoCloseable { application.unregisterActivityLifecycleCallbacks(callbacks) }
    }
}
