/*
 * Holds a single Long as a distinct type, usually without boxing.
 */
package io.cloudx.sdk.internal.rustcore.wire

import kotlin.jvm.JvmInline

@JvmInline
value class FsLoadInstallV(val p: Long)
