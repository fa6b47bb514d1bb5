/*
 * Wraps one suspending SdkCore status sync as an invocable object.
 */
package co.gartelor.internal

/**
 * Runs [SdkCore.syncStatusDuringWebView] once.
 */
internal class ProcessLambda(private val host: SdkCore) {
  suspend operator fun invoke() {
    host.syncStatusDuringWebView()
  }
}
