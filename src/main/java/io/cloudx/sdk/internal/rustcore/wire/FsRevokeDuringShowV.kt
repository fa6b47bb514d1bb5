/*
 * Keeps a single Long behind its own type so values stay separate.
 */
package io.cloudx.sdk.internal.rustcore.wire

import kotlin.jvm.JvmInline

@JvmInline
value class FsRevokeDuringShowV(val p: Long)
