package io.cloudx.sdk.internal.ads.fullscreen

import android.app.Activity

/**
 * Watches the host [Activity] while an ad is being shown, invoking [onAdActivityLeftForeground] when the
 * activity leaves the foreground.
 *
 * Returns an [AutoCloseable] releasing all observations.
 */
internal interface HostActivityObserver {
  /**
   * Callbacks continue until the returned AutoCloseable is closed.
   */
  fun watch(
    activity: Activity,
    onAdActivityLeftForeground: () -> Unit,
    /** Called when the activity returns to the foreground; defaults to a no-op. */
    onAdActivityReturnedToForeground: () -> Unit = {},
  ): AutoCloseable
}
