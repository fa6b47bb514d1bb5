package co.gartelor.internal

import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.add

/** Adds the event's unknown message types to the JSON array being built. */
internal class UnknownTypesArray(private val event: MessagesDroppedEvent) : (JsonArrayBuilder) -> Unit {
    override fun invoke(arr: JsonArrayBuilder) {
        for (type in event.unknownTypes) arr.add(type)
    }
}

/** Adds the event's unsupported notification actions to the JSON array being built. */
internal class UnsupportedActionsArray(private val event: MessagesDroppedEvent) : (JsonArrayBuilder) -> Unit {
    override fun invoke(arr: JsonArrayBuilder) {
        for (action in event.unsupportedActions) arr.add(action)
    }
}

/** Adds the event's malformed message types to the JSON array being built. */
internal class MalformedTypesArray(private val event: MessagesDroppedEvent) : (JsonArrayBuilder) -> Unit {
    override fun invoke(arr: JsonArrayBuilder) {
        for (type in event.malformedTypes) arr.add(type)
    }
}
