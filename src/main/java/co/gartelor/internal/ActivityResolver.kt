package co.gartelor.internal

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import co.gartelor.sdk.api.GartelorLogger
import co.gartelor.sdk.api.debug
import java.lang.ref.WeakReference

/** Tracks the host's resumed Activity, so screens can be shown over it. */
internal class ActivityResolver(private val logger: GartelorLogger) : Application.ActivityLifecycleCallbacks {
    @Volatile private var current: WeakReference<Activity>? = null
    private var application: Application? = null

    fun attach(context: Context) {
        (context as? Activity)?.let { current = WeakReference(it) }
        val app = context.applicationContext as? Application ?: return
        if (application != null) return
        application = app
        app.registerActivityLifecycleCallbacks(this)
    }

    fun detach() {
        application?.unregisterActivityLifecycleCallbacks(this)
        application = null
        current = null
    }

    /** The last resumed Activity that is still alive. */
    fun resolve(): Activity? = current?.get()?.takeIf { !it.isFinishing && !it.isDestroyed }

    /** The given context when it is a live Activity, else the last resumed one. */
    fun foregroundActivity(context: Context): Activity? =
        (context as? Activity)?.takeIf { !it.isFinishing && !it.isDestroyed }
            ?: resolve().also { if (it == null) logger.debug("Gartelor.WebView", "No foreground Activity known") }

    override fun onActivityResumed(activity: Activity) {
        current = WeakReference(activity)
    }

    override fun onActivityDestroyed(activity: Activity) {
        if (current?.get() === activity) current = null
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivityStarted(activity: Activity) = Unit
    override fun onActivityPaused(activity: Activity) = Unit
    override fun onActivityStopped(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
}
