package co.gartelor.internal

/** Bases of the parsed message kinds: each stands for [BaseModel]. */
internal typealias PollResult = BaseModel
internal typealias GrantOutcome = BaseModel
internal typealias ProgressUpdate = BaseModel

/** Reasons a message is skipped: each stands for [OpaqueMarker]. */
internal typealias DroppedMessage = OpaqueMarker
internal typealias DecodeReason = OpaqueMarker
internal typealias LogEntry = OpaqueMarker
internal typealias Opaque = OpaqueMarker

/** A notification skipped because the notifications feature is disabled. */
internal typealias FeatureDisabled = UnknownEvent

/** A message of a known type that could not be read; [type] is null when it had none. */
internal data class InvalidEventError(val type: String?) : OpaqueMarker() {
    val message: String? get() = type
}

/** A taskCompleted message: its id and the completed task. */
internal data class TaskCompletedPayload(val id: String, val task: CompletedTaskWire)
