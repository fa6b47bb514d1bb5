package co.gartelor.sdk.api

/**
 * A completed task object for an user's completed task.
 *
 * @param task Task of the completed task object.
 * @param completedAt Time when the task was completed.
 * @param actualReward Reward value awarded in points for the user after completing a task.
 */
data class GartelorCompletedTask(
    val task: GartelorTask,
    val completedAt: String,
    val actualReward: GartelorRewardPoints
) {

    /**
     * Uses the same three fields as the generated equals, so equal objects share a hash.
     */
    override fun hashCode(): Int {
        var result = task.hashCode()
        result = 31 * result + completedAt.hashCode()
        result = 31 * result + actualReward.hashCode()
        return result
    }

}
