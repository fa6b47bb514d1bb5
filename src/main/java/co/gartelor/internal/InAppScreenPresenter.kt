/*
 * Shows one SDK web screen at a time over a host Activity and suspends the caller until that
 * screen reports a result. present adapts the public callbacks and calls presentScreen.
 * presentScreen takes a non-blocking mutex, runs the acquire hook, then runs doPresent on the main
 * thread, releasing the lock after the leave hook. doPresent builds a session through the factory
 * and waits for its first outcome; when the session asks to be recreated, it waits up to two
 * seconds in awaitActivity for another live Activity and loops. The volatile fields let callbacks
 * and cancellation handlers on other threads reach the live screen and session.
 */
package co.gartelor.internal

import android.app.Activity
import android.app.Application
import android.os.Bundle

import co.gartelor.sdk.api.GartelorInAppScreenResult
import co.gartelor.sdk.api.GartelorLogger
import co.gartelor.sdk.api.GartelorScreen
import co.gartelor.sdk.api.GartelorStatus
import co.gartelor.sdk.api.debug

import java.util.concurrent.atomic.AtomicBoolean

import kotlin.coroutines.resume

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.launch
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/** Owns the single active SDK web-screen session for a host process. */
internal class InAppScreenPresenter(
  private val logger: GartelorLogger,
  private val stateStore: ActivityResolver,
  private val settings: HostAllowlist,
) {
  /**
   * Set while the mutex is held and cleared before it is released; here it is read only for the
   * busy log message.
   */
  @Volatile internal var currentScreen: GartelorScreen? = null
  /**
   * Cleared on the session's first outcome, and on cancellation only if no newer session has
   * replaced it.
   */
  @Volatile internal var activePresenter: GartelorScreenSession? = null
  /**
   * When non-null at session creation, the new session is dismissed with this result instead of
   * being shown; it is also returned when no replacement Activity appears.
   */
  @Volatile internal var pendingResult: GartelorInAppScreenResult? = null
  /**
   * Reset to null at the end of every awaitActivity call, whether or not a replacement was found.
   */
  @Volatile internal var pendingCancel: ResumeOnce? = null
  private val webViewFactory: SessionFactory =
    ScreenSessionFactory.createFactory(logger, settings)
  private val mutex = Mutex()

  /**
   * Shows [screen] over [activity] and waits for it to end. The page's syncLink call runs
   * [onSync]; a linking screen then completes once the status reads Linked. The page's
   * fetchNotifications call runs [onFetch].
   */
  suspend fun present(
    activity: Activity,
    screen: GartelorScreen,
    url: String,
    headers: LinkedHashMap<String, String>,
    onShown: suspend () -> Unit,
    onDismissed: suspend (GartelorInAppScreenResult?) -> Unit,
    onSync: suspend () -> Unit,
    onFetch: suspend () -> Unit,
    statusOf: () -> GartelorStatus,
  ): GartelorInAppScreenResult? {
    // A scope on the caller's context, so sync and fetch jobs launched from page callbacks are
    // children of the presenting coroutine and are cancelled with it.
    val scope = CoroutineScope(currentCoroutineContext())
    return presentScreen(
      activity, screen, url, headers,
      onAcquire = { onShown() },
      onResult = {},
      onLeave = onDismissed,
      onSyncLink = {
        scope.launch {
          onSync()
          // Status is read only after onSync finishes, so a sync that links the account closes a
          // linking screen with Completed; other screens stay open.
          if (screen == GartelorScreen.LINKING && statusOf() is GartelorStatus.Linked) {
            // Dismissal runs on the main thread; the nullable cast turns this into a no-op if the
            // session has already ended.
            withContext(Dispatchers.Main) {
              (activePresenter as InAppScreenDialog?)?.dismissWithResult(GartelorInAppScreenResult.Completed)
            }
          }
        }
      },
      onFetchNotifications = { scope.launch { onFetch() } },
    )
  }

  suspend fun presentScreen(
    currentActivity: Activity,
    screen: GartelorScreen,
    url: String,
    parameters: LinkedHashMap<String, String>,
    onAcquire: suspend () -> Unit,
    onResult: suspend (GartelorInAppScreenResult) -> Unit,
    onLeave: suspend (GartelorInAppScreenResult?) -> Unit,
    onSyncLink: () -> Unit,
    onFetchNotifications: () -> Unit,
  ): GartelorInAppScreenResult? {
    // tryLock does not wait, so a second request returns null at once instead of queueing behind
    // the open screen.
    if (!mutex.tryLock()) {
      logger.debug("Gartelor.WebView", "Cannot present $screen: $currentScreen is already active")
      return null
    }
    currentScreen = screen
    // Records whether onAcquire returned, so onLeave runs only when the acquire hook succeeded;
    // result stays null if doPresent throws or is cancelled.
    var acquired = false
    var result: GartelorInAppScreenResult? = null
    return try {
      onAcquire()
      acquired = true
      val presented = withContext(Dispatchers.Main) {
        doPresent(
          currentActivity,
          screen,
          url,
          parameters,
          onSyncLink,
          onFetchNotifications,
        )
      }
      result = presented
      onResult(presented)
      presented
    } finally {
      // NonCancellable lets cleanup switch threads even after cancellation; without it this
      // withContext would throw at once and the mutex would stay locked.
      withContext(Dispatchers.Main + NonCancellable) {
        try {
          if (acquired) onLeave(result)
        } finally {
          // Clearing in an inner finally frees the lock for the next screen even when onLeave
          // throws.
          currentScreen = null
          mutex.unlock()
        }
      }
    }
  }

  suspend fun doPresent(
    currentActivity: Activity,
    screen: GartelorScreen,
    url: String,
    parameters: Map<String, String>,
    onSyncLink: () -> Unit,
    onFetchNotifications: () -> Unit,
  ): GartelorInAppScreenResult {
    var activity = currentActivity
    // Counts consecutive recreations whose page never loaded; a loaded page resets it to 0.
    var blankRecoveries = 0
    while (true) {
      val hostActivity = activity
      val outcome = suspendCancellableCoroutine<AppEventMarker> { continuation ->
        // The session may report more than once; only the first outcome resumes.
        val resumed = AtomicBoolean(false)
        // The factory's trailing lambda is the outcome callback, which clears activePresenter
        // before resuming this loop.
        val presenter = webViewFactory.create(
          hostActivity,
          screen,
          url,
          parameters,
          onSyncLink,
          onFetchNotifications,
        ) { sessionOutcome: AppEventMarker ->
          if (resumed.compareAndSet(false, true)) {
            activePresenter = null
            continuation.resume(sessionOutcome)
          }
        }
        // Published before showing, so the cancellation handler and present's syncLink handler can
        // reach the session.
        activePresenter = presenter
        // The cancellation handler may run on any thread, so the dismissal with Cancelled is
        // posted to the session's main thread.
        continuation.invokeOnCancellation {
          if (activePresenter === presenter) activePresenter = null
          val cancelledSession = presenter as InAppScreenDialog
          cancelledSession.runOnMainThread {
            cancelledSession.dismissWithResult(GartelorInAppScreenResult.Cancelled)
          }
        }
        // pending is read once, so the dismissal uses the value seen here even if the field
        // changes later.
        val pending = pendingResult
        if (pending != null) {
          val webSession = presenter as InAppScreenDialog
          webSession.runOnMainThread { webSession.dismissWithResult(pending) }
        } else if (continuation.isActive) {
          (presenter as InAppScreenDialog).showWindow()
        }
      }
      when (outcome) {
        is ResultEvent -> return outcome.result
        is NeedsRecreate -> {
          // Example: three unloaded recreations give counts 1, 2 and 3 and keep going; a fourth
          // gives 4 and returns Cancelled.
          blankRecoveries = if (outcome.pageLoaded) 0 else blankRecoveries + 1
          // Gives up after more than three recreations in a row without a loaded page.
          if (blankRecoveries > 3) {
            logger.debug(
              "Gartelor.WebView",
              "$screen recreated $blankRecoveries times without loading - giving up",
            )
            return GartelorInAppScreenResult.Cancelled
          }
          // Waits for a different, live Activity; null means none appeared within the timeout.
          val replacement = awaitActivity(hostActivity)
          if (replacement == null) {
            logger.debug(
              "Gartelor.WebView",
              "No Activity replaced ${hostActivity.javaClass.name} in time - $screen is cancelled",
            )
            // A pending result is preferred over Cancelled when the session cannot be rebuilt.
            return pendingResult ?: GartelorInAppScreenResult.Cancelled
          }
          logger.debug(
            "Gartelor.WebView",
            "Rebuilding $screen in ${replacement.javaClass.name}",
          )
          activity = replacement
        }
      }
    }
  }

  suspend fun awaitActivity(stale: Activity): Activity? {
    val replacement = withTimeoutOrNull(2_000L) {
      // The resolved Activity is used at once if it is not the stale one and is neither finishing
      // nor destroyed; otherwise the next qualifying resume is awaited.
      stateStore.resolve()?.takeIf { it !== stale && !it.isFinishing && !it.isDestroyed }
        ?: suspendCancellableCoroutine { continuation ->
          val application = stale.application
          val callbacks = object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(resumed: Activity) {
              // Resumes of the stale Activity or of dying ones are ignored, so the wait goes on.
              if (resumed === stale || resumed.isFinishing || resumed.isDestroyed) return
              application.unregisterActivityLifecycleCallbacks(this)
              // The isActive check skips resuming once the timeout has cancelled the wait.
              if (continuation.isActive) continuation.resume(resumed)
            }

            override fun onActivityCreated(activity: Activity, state: Bundle?) = Unit

            override fun onActivityStarted(activity: Activity) = Unit

            override fun onActivityPaused(activity: Activity) = Unit

            override fun onActivityStopped(activity: Activity) = Unit

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

            override fun onActivityDestroyed(activity: Activity) = Unit
          }
          application.registerActivityLifecycleCallbacks(callbacks)
          // On timeout the listener is removed, so it does not outlive the wait.
          continuation.invokeOnCancellation {
            application.unregisterActivityLifecycleCallbacks(callbacks)
          }
        }
    }
    pendingCancel = null
    return replacement
  }
}
