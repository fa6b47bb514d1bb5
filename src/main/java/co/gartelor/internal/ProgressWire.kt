package co.gartelor.internal

/**
 * Snapshot of progress: username may be null; quests are split into pending, completed and expired
 * lists.
 */
internal data class ProgressWire(
    val id: String,
    val timestamp: String,
    val username: String?,
    val balance: Reward,
    val earned: Reward,
    val pending: List<QuestWire>,
    val completed: List<QuestWire>,
    val expired: List<QuestWire>,
)
