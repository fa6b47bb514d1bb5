/*
 * Gives one Long a distinct type, usually kept as a primitive long.
 */
package io.cloudx.sdk.internal.rustcore.wire

import kotlin.jvm.JvmInline

@JvmInline
value class FsRevenuePaidV(val p: Long)
