/*
 * A wire snapshot of progress: balance, earned points, and pending, completed and expired tasks,
 * with an optional username.
 */
package co.gartelor.internal

internal data class ProgressWire(
    val id: String,
    val timestamp: String,
    val username: String?,
    val balance: RewardPointsWire,
    val earned: RewardPointsWire,
    val pending: List<TaskWire>,
    val completed: List<CompletedTaskWire>,
    val expired: List<TaskWire>,
)
