package io.cloudx.sdk.internal.rustcore.wire

/**
 * The packed result of a step: the command count in bits 0–23, the count of leading replies in
 * bits 24–47, the command buffer's generation in bits 48–61 and the pending-FIFO flag in bit 62.
 * Bit 63 stays clear on success; a negative result is a failed step.
 */
object StepResult {
    fun count(result: Long): Int = (result and 0xFFFFFF).toInt()

    fun replies(result: Long): Int = ((result ushr 24) and 0xFFFFFF).toInt()

    /** Bumped when the core reallocated its command buffer, so it is mapped again. */
    fun generation(result: Long): Int = ((result ushr 48) and 0x3FFF).toInt()

    /** More queued work waits in the core, so the queue is stepped again even when empty. */
    fun fifoPending(result: Long): Boolean = (result ushr 62) and 1L != 0L
}
