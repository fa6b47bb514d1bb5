package co.gartelor.internal

import co.gartelor.sdk.api.GartelorInAppScreenResult

/**
 * Closes the in-app screen with a completed result.
 */
internal class CompletedCallbackLambda(
  private val owner: InAppScreenDialog,
) : Function0<Unit> {
  /**
   * Every call dismisses with Completed, because the lambda takes no argument that could choose
   * the result.
   */
  override operator fun invoke() {
    owner.dismissWithResult(GartelorInAppScreenResult.Completed)
  }
}
