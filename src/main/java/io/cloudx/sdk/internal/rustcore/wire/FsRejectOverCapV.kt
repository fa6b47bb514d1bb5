/*
 * Holds a single Long under its own type, usually passed unboxed.
 */
package io.cloudx.sdk.internal.rustcore.wire

import kotlin.jvm.JvmInline

@JvmInline
value class FsRejectOverCapV(val p: Long)
