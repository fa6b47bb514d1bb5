/*
 * Holds one Long under a separate type, so callers cannot mix values.
 */
package io.cloudx.sdk.internal.rustcore.wire

import kotlin.jvm.JvmInline

@JvmInline
value class FsEndShowV(val p: Long)
