package io.cloudx.sdk.internal.ads.fullscreen

import io.cloudx.sdk.internal.ads.AdWrapper

import kotlinx.coroutines.Job

// True when the job exists and is active.
internal val Job?.isRunning: Boolean get() = this?.isActive == true

// True when the job exists and has not completed yet.
internal val Job?.isUnfinished: Boolean get() = this != null && !isCompleted

/** Invokes this wrapper's [AdWrapper.adQualityRevoker] with [reason], unless it is [from] itself. */
internal fun AdWrapper.forwardStaleRevoke(
  from: (String) -> Unit,
  reason: String,
) {
  val current = adQualityRevoker ?: return
  // Compared by reference so a revoker is never handed its own revoke back. A null revoker does
  // nothing.
  val now = if (current === from) null else current
  now?.invoke(reason)
}
