package io.cloudx.sdk.internal.ads.fullscreen

/**
 * Tags an internal load with the reason it was started.
 */
internal enum class LoadIntent {
  /**
   * These values only tag a load. No behavior is attached here.
   */
  PUBLISHER,

  AQ_REPLACEMENT,

  EXPIRED_RELOAD,

  SHOW_RECOVERY,
}
