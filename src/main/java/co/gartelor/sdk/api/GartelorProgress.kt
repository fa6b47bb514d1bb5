/*
 * Snapshots progress at a timestamp: balance and earned points, plus lists of pending, completed
 * and expired tasks.
 */
package co.gartelor.sdk.api

data class GartelorProgress(
    val id: String,
    val timestamp: String,
    val username: String? = null,
    val balance: GartelorRewardPoints,
    val earned: GartelorRewardPoints,
    val pending: List<GartelorTask>,
    val completed: List<GartelorCompletedTask>,
    val expired: List<GartelorTask>
)
