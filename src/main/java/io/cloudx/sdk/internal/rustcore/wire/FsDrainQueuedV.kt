/*
 * Gives a single Long a distinct compile-time type without boxing it.
 */
package io.cloudx.sdk.internal.rustcore.wire

import kotlin.jvm.JvmInline

@JvmInline
value class FsDrainQueuedV(val p: Long)
