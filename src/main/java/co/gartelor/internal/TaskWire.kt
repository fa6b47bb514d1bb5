/*
 * Groups one task's id, kind, title and reward; progress and rewardDropsAt are nullable.
 */
package co.gartelor.internal

import co.gartelor.sdk.api.GartelorTaskProgress

internal data class TaskWire(
    val id: String,
    val kind: String,
    val title: String,
    val reward: RewardPointsWire,
    val progress: GartelorTaskProgress?,
    val rewardDropsAt: String?,
)
