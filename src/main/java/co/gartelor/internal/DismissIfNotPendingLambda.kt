package co.gartelor.internal

/**
 * Calls the dialog's hide callback unless it has already finished.
 */
internal class DismissIfNotPendingLambda(
  private val owner: InAppScreenDialog,
) : Function0<Unit> {
  override operator fun invoke() {
    // The finished check keeps onHide from running after the dialog has finished.
    if (!owner.finished) owner.onHide()
  }
}
