/*
 * Wraps one Long so the compiler keeps it apart from plain Longs.
 */
package io.cloudx.sdk.internal.rustcore.wire

import kotlin.jvm.JvmInline

@JvmInline
value class FsLoadExpiredOnArrivalV(val p: Long)
