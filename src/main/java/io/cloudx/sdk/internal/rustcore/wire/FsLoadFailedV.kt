/*
 * Gives one Long a separate type, usually represented unboxed at runtime.
 */
package io.cloudx.sdk.internal.rustcore.wire

import kotlin.jvm.JvmInline

@JvmInline
value class FsLoadFailedV(val p: Long)
