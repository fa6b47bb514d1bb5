/*
 * Holds a single Long in its own inline type without boxing.
 */
package io.cloudx.sdk.internal.rustcore.wire

import kotlin.jvm.JvmInline

@JvmInline
value class FsShowErrorV(val p: Long)
