package co.gartelor.internal

/**
 * Replaces [SdkCore.status] with a copy whose negotiated compatibility is cleared.
 */
internal class StateUpdateLambda(private val host: SdkCore) {
  suspend operator fun invoke() {
    val current = host.status
    // Reads the status once so the copy keeps the core and both URLs from the same snapshot.
    host.status = SdkScreenState(
      status = current.status,
      linkingUrl = null,
      rewardHubUrl = current.rewardHubUrl,
      offerUrl = current.offerUrl,
    )
  }
}
