/*
 * Decodes a JSON messages envelope and routes each message, by its "type" string, into
 * notifications, in-game reward grants, progress snapshots, task completions or balance changes.
 * Any message it cannot use is recorded with a reason. Local extractor functions return null when
 * a required field is missing or malformed, and that null becomes an InvalidEventError carrying
 * the message type. Every coin value goes through a single RewardPointsNormalizer per call. The
 * currencies the normalizer reports as unknown are returned in the batch, along with the
 * envelope's next value.
 */
package co.gartelor.internal

import co.gartelor.sdk.api.GartelorBalanceChange
import co.gartelor.sdk.api.GartelorCompletedTask
import co.gartelor.sdk.api.GartelorFeature
import co.gartelor.sdk.api.GartelorInGameReward
import co.gartelor.sdk.api.GartelorInGameRewardGrant
import co.gartelor.sdk.api.GartelorNotification
import co.gartelor.sdk.api.GartelorNotificationDisplay
import co.gartelor.sdk.api.GartelorProgress
import co.gartelor.sdk.api.GartelorTask
import co.gartelor.sdk.api.GartelorTaskCompletion

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

/**
 * Acts as a function from a response body to a batch, reading the feature flags from the shared
 * state store on every call.
 */
internal class SyncEventParser(
    private val state: SdkStateStore,
) : (String) -> MessagesBatch {
    override fun invoke(body: String): MessagesBatch {
        // A body that fails to decode as an envelope is not caught here, so the error reaches the
        // caller; only individual messages are skipped.
        val envelope = HttpRequester.json.decodeFromString(MessagesEnvelope.serializer(), body)

        val flagSet = state.flags
        // The presence of NOTIFICATIONS in the flag set is what suppresses notification messages
        // below.
        val notificationsDisabled = GartelorFeature.NOTIFICATIONS in flagSet
        val supportedActions = JsonParsers.SUPPORTED_ACTIONS

        val results = mutableListOf<GartelorNotification>()
        val inGameRewards = mutableListOf<GartelorInGameRewardGrant>()
        val pointValues = mutableListOf<GartelorProgress>()
        val taskCompletions = mutableListOf<GartelorTaskCompletion>()
        val balanceChanges = mutableListOf<GartelorBalanceChange>()
        val skipped = mutableListOf<LogEntry>()
        // One normalizer per call, so the unknown currencies it reports cover exactly the messages
        // in this body.
        val rewardPointsNormalizer = RewardPointsNormalizer()

        // Requires id, title, body and timestamp as strings; display and iconUrl are optional and
        // are read even when absent.
        fun JsonObject.extractNotification(): GartelorNotification? {
            val id = JsonParsers.parseString(this, "id") ?: return null
            val title = JsonParsers.parseString(this, "title") ?: return null
            val body = JsonParsers.parseString(this, "body") ?: return null
            val timestamp = JsonParsers.parseString(this, "timestamp") ?: return null

            return GartelorNotification(
                id = id,
                title = title,
                body = body,
                timestamp = timestamp,
                display = GartelorNotificationDisplay.fromString(JsonParsers.parseString(this, "display")),
                iconUrl = JsonParsers.parseString(this, "iconUrl"),
            )
        }

        // The return inside map exits extractGrant itself, so one bad reward discards the whole
        // grant, and an empty rewards array also yields null. For example, rewards
        // [{amount:5,code:"gold"},{code:"gem"}] gives null because the second entry lacks amount.
        fun JsonObject.extractGrant(): GartelorInGameRewardGrant? {
            val id = JsonParsers.parseString(this, "id") ?: return null
            val timestamp = JsonParsers.parseString(this, "timestamp") ?: return null
            val rewardsJson = this["rewards"] as? JsonArray ?: return null
            val rewards = rewardsJson.map { elem ->
                val obj = elem as? JsonObject ?: return null
                GartelorInGameReward(
                    amount = JsonParsers.parseDouble(obj, "amount") ?: return null,
                    code = JsonParsers.parseString(obj, "code") ?: return null,
                )
            }

            return if (rewards.isEmpty()) null else GartelorInGameRewardGrant(id, timestamp, rewards)
        }

        // Balance, earned, pending and expired are required. Completed may be missing or JSON
        // null, which gives an empty list, but any other non-array value rejects the snapshot. An
        // empty username is stored as null.
        fun JsonObject.extractSnapshot(): ProgressWire? {
            val id = JsonParsers.parseString(this, "id") ?: return null
            val timestamp = JsonParsers.parseString(this, "timestamp") ?: return null
            return ProgressWire(
                id = id,
                timestamp = timestamp,
                username = JsonParsers.parseString(this, "username")?.takeIf { it.isNotEmpty() },
                balance = JsonParsers.parseCoins(this["balance"] as? JsonObject ?: return null) ?: return null,
                earned = JsonParsers.parseCoins(this["earned"] as? JsonObject ?: return null) ?: return null,
                pending = JsonParsers.parseList(this, "pending") ?: return null,
                completed = (this["completed"] as? JsonArray)?.map { elem ->
                    val obj = elem as? JsonObject ?: return null
                    // As in extractGrant, one malformed completed entry rejects the whole
                    // snapshot, not just that entry.
                    CompletedTaskWire(
                        task = JsonParsers.parseTask(obj) ?: return null,
                        completedAt = JsonParsers.parseString(obj, "completedAt") ?: return null,
                        actualReward = JsonParsers.parseCoins(obj["actualReward"] as? JsonObject ?: return null) ?: return null,
                    )
                } ?: if (this["completed"] == null || this["completed"] is JsonNull) emptyList() else return null,
                expired = JsonParsers.parseList(this, "expired") ?: return null,
            )
        }

        // Both balance and change must be objects that parseCoins accepts; otherwise the event is
        // invalid.
        fun JsonObject.extractBalanceChanged(): BalanceChangedWire? {
            val id = JsonParsers.parseString(this, "id") ?: return null
            return BalanceChangedWire(
                id = id,
                balance = JsonParsers.parseCoins(this["balance"] as? JsonObject ?: return null) ?: return null,
                change = JsonParsers.parseCoins(this["change"] as? JsonObject ?: return null) ?: return null,
            )
        }

        // completedAt and actualReward are read from the nested task object, not from the
        // top-level message.
        fun JsonObject.extractTaskCompleted(): TaskCompletedPayload? {
            val id = JsonParsers.parseString(this, "id") ?: return null
            val task = this["task"] as? JsonObject ?: return null
            return TaskCompletedPayload(
                id = id,
                task = CompletedTaskWire(
                    task = JsonParsers.parseTask(task) ?: return null,
                    completedAt = JsonParsers.parseString(task, "completedAt") ?: return null,
                    actualReward = JsonParsers.parseCoins(task["actualReward"] as? JsonObject ?: return null) ?: return null,
                ),
            )
        }

        // Parse events and collect results
        envelope.messages.forEach { msg ->
            val msgObj = msg as? JsonObject
            // Each message yields exactly one result; a non-object message and a missing type both
            // become InvalidEventError(null).
            val result = when {
                msgObj == null -> SkippedResult(InvalidEventError(null))
                else -> {
                    val type = JsonParsers.parseString(msgObj, "type")
                    if (type == null) {
                        SkippedResult(InvalidEventError(null))
                    } else {
                        when (type) {
                            "notification" -> {
                                if (notificationsDisabled) {
                                    // Suppressed notifications are still listed in skipped, as
                                    // UnknownEvent.
                                    SkippedResult(UnknownEvent.INSTANCE)
                                } else {
                                    // An action, if present, must be an object with a supported type
                                    val unsupportedAction: String? = when {
                                        // An absent or null action is allowed. A non-object
                                        // action, or one without a string type, is reported as
                                        // "unreadable". Otherwise the action's type itself is
                                        // reported when it is not in SUPPORTED_ACTIONS.
                                        msgObj["action"] == null || msgObj["action"] is JsonNull -> null
                                        msgObj["action"] !is JsonObject -> "unreadable"
                                        JsonParsers.parseString(msgObj["action"] as JsonObject, "type") == null ->
                                            "unreadable"
                                        JsonParsers.parseString(msgObj["action"] as JsonObject, "type") !in supportedActions ->
                                            JsonParsers.parseString(msgObj["action"] as JsonObject, "type")
                                        else -> null
                                    }
                                    if (unsupportedAction != null) {
                                        SkippedResult(UnsupportedAction(unsupportedAction))
                                    } else {
                                        // The action check runs before field extraction, so an
                                        // unsupported action is reported even when the
                                        // notification is also incomplete.
                                        msgObj.extractNotification()?.let { NotificationResult(it) } ?: SkippedResult(InvalidEventError(type))
                                    }
                                }
                            }

                            "inGameRewardGrant" -> msgObj.extractGrant()?.let { GrantState(it) } ?: SkippedResult(InvalidEventError(type))
                            "progress" -> msgObj.extractSnapshot()?.let { Snapshot(it) } ?: SkippedResult(InvalidEventError(type))
                            "taskCompleted" -> msgObj.extractTaskCompleted()?.let { TaskCompletedState(it) } ?: SkippedResult(InvalidEventError(type))
                            "balanceChanged" -> msgObj.extractBalanceChanged()?.let { BalanceChanged(it) } ?: SkippedResult(InvalidEventError(type))
                            else -> SkippedResult(UnknownType(type))
                        }
                    }
                }
            }

            // Each category keeps the order in which its messages appeared in the envelope.
            when (result) {
                is NotificationResult -> results.add(result.notification)
                is GrantState -> inGameRewards.add(result.grant)
                is Snapshot -> result.value.let {
                    // Every coin value, including those of nested pending, completed and expired
                    // tasks, goes through the normalizer; the other task fields are copied as they
                    // are.
                    pointValues.add(GartelorProgress(
                        id = it.id,
                        timestamp = it.timestamp,
                        username = it.username,
                        balance = rewardPointsNormalizer.normalizeRewardPoints(it.balance),
                        earned = rewardPointsNormalizer.normalizeRewardPoints(it.earned),
                        pending = it.pending.map { task -> GartelorTask(task.id, task.kind, task.title, rewardPointsNormalizer.normalizeRewardPoints(task.reward), task.progress, task.rewardDropsAt) },
                        completed = it.completed.map { completedTask -> GartelorCompletedTask(
                            task = GartelorTask(completedTask.task.id, completedTask.task.kind, completedTask.task.title, rewardPointsNormalizer.normalizeRewardPoints(completedTask.task.reward), completedTask.task.progress, completedTask.task.rewardDropsAt),
                            completedAt = completedTask.completedAt,
                            actualReward = rewardPointsNormalizer.normalizeRewardPoints(completedTask.actualReward),
                        ) },
                        expired = it.expired.map { task -> GartelorTask(task.id, task.kind, task.title, rewardPointsNormalizer.normalizeRewardPoints(task.reward), task.progress, task.rewardDropsAt) },
                    ))
                }
                is BalanceChanged -> result.value.let { bc ->
                    balanceChanges.add(GartelorBalanceChange(
                        id = bc.id,
                        balance = rewardPointsNormalizer.normalizeRewardPoints(bc.balance),
                        change = rewardPointsNormalizer.normalizeRewardPoints(bc.change),
                    ))
                }

                is TaskCompletedState -> result.value.let { tc ->
                    taskCompletions.add(GartelorTaskCompletion(
                        id = tc.id,
                        task = GartelorCompletedTask(
                            task = GartelorTask(tc.task.task.id, tc.task.task.kind, tc.task.task.title, rewardPointsNormalizer.normalizeRewardPoints(tc.task.task.reward), tc.task.task.progress, tc.task.task.rewardDropsAt),
                            completedAt = tc.task.completedAt,
                            actualReward = rewardPointsNormalizer.normalizeRewardPoints(tc.task.actualReward),
                        ),
                    ))
                }
                is SkippedResult -> skipped.add(result.reason)
            }
        }

        // The unknown currencies are copied into a set, so a currency reported several times
        // appears once.
        return MessagesBatch(
            results,
            inGameRewards,
            pointValues,
            taskCompletions,
            balanceChanges,
            envelope.next,
            skipped,
            rewardPointsNormalizer.reportedUnknownCurrencies.toSet(),
        )
    }
}
