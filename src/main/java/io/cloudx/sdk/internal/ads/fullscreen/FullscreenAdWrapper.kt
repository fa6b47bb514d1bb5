package io.cloudx.sdk.internal.ads.fullscreen

import android.app.Activity

import io.cloudx.sdk.internal.ads.LastErrorEvent
import io.cloudx.sdk.internal.ads.TransferableFillWrapper
import io.cloudx.sdk.internal.bid.BidDeadline

import kotlinx.coroutines.flow.SharedFlow

/**
 * Wrapper for a fullscreen ad. [show] takes the activity explicitly.
 */
internal interface FullscreenAdWrapper<Event> : TransferableFillWrapper, LastErrorEvent {
  /**
   * Event stream from the ad.
   */
  val event: SharedFlow<Event>

  /**
   * Time after which this wrapper must not be shown (see [BidDeadline]). Null when the ad has no
   * enforceable deadline.
   */
  val deadline: BidDeadline? get() = null

  /** True once [deadline] is non-null and has expired. */
  val isExpired: Boolean get() = deadline?.isExpired() == true

  /**
   * Turns deadline enforcement on or off. Default no-op.
   */
  fun setBidDeadlineEnforcement(enforced: (() -> Boolean)?) {}

  /**
   * Shows the ad.
   */
  suspend fun show(
    activity: Activity,
    placement: String?,
    customData: String?,
  )

  /** True when the adapter is ready for an immediate show(). */
  val isAdapterReady: Boolean

  /** True while the wrapper has not been destroyed. */
  val isLatchedReady: Boolean get() = !isDestroyed
}
