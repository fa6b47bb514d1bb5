/*
 * Wraps a TaskCompletedPayload with value equality: two states are equal exactly when their
 * payloads are equal, and the hash comes from the payload alone, keeping both consistent.
 */
package co.gartelor.internal

internal class TaskCompletedState(
    val value: TaskCompletedPayload,
) : BaseModel() {

    override fun equals(other: Any?): Boolean
    {
        if (this === other) return true

        if (other !is TaskCompletedState) return false

        if (value != other.value) return false

        return true
    }

    override fun hashCode(): Int
    {
        return value.hashCode()
    }

    override fun toString(): String
    {
        return "TaskCompleted(value=$value)"
    }
}
