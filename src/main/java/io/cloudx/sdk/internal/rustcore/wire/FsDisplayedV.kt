/*
 * Wraps one Long in its own type, usually stored unboxed at runtime.
 */
package io.cloudx.sdk.internal.rustcore.wire

import kotlin.jvm.JvmInline

@JvmInline
value class FsDisplayedV(val p: Long)
