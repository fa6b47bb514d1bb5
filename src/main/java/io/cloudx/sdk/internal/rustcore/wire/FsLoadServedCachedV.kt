/*
 * Gives a single Long its own compile-time type without extra allocation.
 */
package io.cloudx.sdk.internal.rustcore.wire

import kotlin.jvm.JvmInline

@JvmInline
value class FsLoadServedCachedV(val p: Long)
