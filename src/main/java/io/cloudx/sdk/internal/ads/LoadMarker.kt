package io.cloudx.sdk.internal.ads

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * Coroutine context element carrying the [reason] and [attempt] of a load,
 * e.g. [EXPIRED_RELOAD] or [SHOW_RECOVERY].
 */
internal data class LoadMarker(val reason: String, val attempt: Int) : AbstractCoroutineContextElement(Key) {
  /**
   * Being the key, the companion allows context[LoadMarker], and adding another marker replaces
   * the previous one.
   */
  companion object Key : CoroutineContext.Key<LoadMarker> {
    const val EXPIRED_RELOAD = "expired_reload"
    const val SHOW_RECOVERY = "show_recovery"
  }
}
