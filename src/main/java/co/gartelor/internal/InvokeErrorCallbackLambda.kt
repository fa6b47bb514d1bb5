package co.gartelor.internal

import co.gartelor.sdk.api.Gartelor
import co.gartelor.sdk.api.GartelorError

/**
 * Passes the error to the SDK's error callback.
 */
internal class InvokeErrorCallbackLambda(
  private val error: GartelorError,
) : Function0<Unit> {
  /**
   * The error is captured at construction, so this can run later as a no-argument callback.
   */
  override operator fun invoke() {
    Gartelor.onError(error)
  }
}
