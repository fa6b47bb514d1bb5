/*
 * Immutable task record; progress and rewardDropsAt are optional and default to null.
 */
package co.gartelor.sdk.api

public data class GartelorTask(
    val id: String,
    val kind: String,
    val title: String,
    val reward: GartelorRewardPoints,
    val progress: GartelorTaskProgress? = null,
    val rewardDropsAt: String? = null,
)
