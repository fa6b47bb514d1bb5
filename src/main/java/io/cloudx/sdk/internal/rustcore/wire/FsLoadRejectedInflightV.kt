/*
 * Keeps one Long behind a distinct type, usually stored as a primitive.
 */
package io.cloudx.sdk.internal.rustcore.wire

import kotlin.jvm.JvmInline

@JvmInline
value class FsLoadRejectedInflightV(val p: Long)
