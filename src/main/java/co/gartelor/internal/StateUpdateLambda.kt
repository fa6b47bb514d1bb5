package co.gartelor.internal

/**
 * Replaces [SdkCore.status] with a copy whose negotiated compatibility is cleared.
 */
class StateUpdateLambda(private val host: SdkCore) {
  suspend operator fun invoke() {
    val current = host.status
    // Reads the status once so the copy keeps the core and both URLs from the same snapshot.
    host.status = SdkScreenState(
      core = current.core,
      negotiatedCompatibility = null,
      rewardHubUrl = current.rewardHubUrl,
      offerWebUrl = current.offerWebUrl,
    )
  }
}
