/*
 * Keeps a single Long behind its own type, usually passed unboxed.
 */
package io.cloudx.sdk.internal.rustcore.wire

import kotlin.jvm.JvmInline

@JvmInline
value class FsHiddenV(val p: Long)
