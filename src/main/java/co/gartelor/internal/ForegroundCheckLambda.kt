package co.gartelor.internal

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import kotlinx.coroutines.CoroutineScope

/**
 * Registers the lifecycle and component callbacks, then enters the foreground state
 * right away if the app's process is already foreground or visible.
 */
internal class ForegroundCheckLambda(private val owner: AppLifecycleTracker) : suspend (CoroutineScope) -> Unit {
    @Suppress("DEPRECATION")
    override suspend fun invoke(scope: CoroutineScope) {
        owner.context.applicationContext.let {
            (it as? Application)?.registerActivityLifecycleCallbacks(owner)
            // Component callbacks always register; lifecycle callbacks register only when the
            // application context is an Application.
            owner.context.applicationContext.registerComponentCallbacks(owner.orientationTracker)
            // Set before the process check, so it holds even when no foreground entry is found.
            owner.callbacksRegistered = true
            (it.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)?.runningAppProcesses?.firstOrNull { p -> p.processName == it.packageName }?.let { p ->
                if (p.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND || p.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE)
                    // No matching process or no ActivityManager means enterForeground is not
                    // called here.
                    owner.enterForeground()
            }
        }
    }
}
