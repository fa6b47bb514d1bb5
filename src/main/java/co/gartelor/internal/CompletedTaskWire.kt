package co.gartelor.internal

/**
 * Completed task with its completion time and actual reward.
 */
internal data class CompletedTaskWire(
    val task: TaskWire,
    val completedAt: String,
    val actualReward: RewardPointsWire,
)
