package co.gartelor.sdk.api

/**
 * Describes a balance change event that happens when points are added or subtracted to the user balance.
 *
 * @param id Unique id for this balance change.
 * @param balance Current app balance.
 * @param change The change in balance, either in the negative or positive direction. A positive change means the
 *  user has received more points and a negative change means the user has redeemed points.
 */
data class GartelorBalanceChange(
    val id: String,
    val balance: GartelorRewardPoints,
    val change: GartelorRewardPoints
)
