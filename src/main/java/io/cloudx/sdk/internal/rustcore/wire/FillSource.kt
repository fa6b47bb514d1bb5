package io.cloudx.sdk.internal.rustcore.wire

/**
 * Where a fill's ad unit came from. [code] is the value's wire name.
 */
public enum class FillSource(public val code: String) {
  /**
   * Only the code strings are wire names; the constant names are not.
   */
  Preserved("preserved"),
  Preload("preload"),
  Auction("auction"),
  ;
}
