/*
 * Wraps one Long as a distinct type, usually represented unboxed at runtime.
 */
package io.cloudx.sdk.internal.rustcore.wire

import kotlin.jvm.JvmInline

@JvmInline
value class FsShowAlreadyShowingV(val p: Long)
