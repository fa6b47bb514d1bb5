/*
 * Pairs an SDK status with linking, reward hub and offer URLs, each null by default.
 */
package co.gartelor.internal

import co.gartelor.sdk.api.GartelorStatus

internal data class SdkScreenState(
    val status: GartelorStatus,
    val linkingUrl: String? = null,
    val rewardHubUrl: String? = null,
    val offerUrl: String? = null,
)
