/*
 * Wraps one Long as a separate type with no runtime wrapper object.
 */
package io.cloudx.sdk.internal.rustcore.wire

import kotlin.jvm.JvmInline

@JvmInline
value class FsReleaseLoadedV(val p: Long)
