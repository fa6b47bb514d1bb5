/*
 * Wraps one Long so it stays distinct from other Long wrappers.
 */
package io.cloudx.sdk.internal.rustcore.wire

import kotlin.jvm.JvmInline

@JvmInline
value class FsLoadedExpiredV(val p: Long)
