/*
 * Wraps one Long in its own type to stop accidental mixing.
 */
package io.cloudx.sdk.internal.rustcore.wire

import kotlin.jvm.JvmInline

@JvmInline
value class FsLoadQueuedV(val p: Long)
