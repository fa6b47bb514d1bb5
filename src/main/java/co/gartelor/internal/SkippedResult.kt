package co.gartelor.internal

/**
 * Poll result for a skipped run, with the reason.
 */
internal data class SkippedResult(
  val reason: DecodeReason,
) : PollResult() {
  /**
   * Overrides the data-class default so logs show Skipped(reason=...).
   */
  override fun toString(): String = "Skipped(reason=$reason)"
}
