package io.cloudx.sdk.internal.ads

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * Carries publisher-provided [extras] in the coroutine context so that loads
 * launched from that context can read them.
 */
internal class LoadPublisherExtras(
  val extras: Map<String, Any?>
) : AbstractCoroutineContextElement(Key) {
  /**
   * Lets loads read context[LoadPublisherExtras], and a newer element replaces an older one.
   */
  companion object Key : CoroutineContext.Key<LoadPublisherExtras>
}
