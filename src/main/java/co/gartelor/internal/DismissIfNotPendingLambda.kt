package co.gartelor.internal

/**
 * Calls the dialog's fetch-notifications callback (the page's fetchNotifications) unless it has
 * already finished.
 */
internal class DismissIfNotPendingLambda(
  private val owner: InAppScreenDialog,
) : Function0<Unit> {
  override operator fun invoke() {
    // The finished check keeps onFetchNotifications from running after the dialog has finished.
    if (!owner.finished) owner.onFetchNotifications()
  }
}
