/*
 * Single Long wrapped as a separate type, inlined to long on the JVM.
 */
package io.cloudx.sdk.internal.rustcore.wire

@JvmInline
value class KvWV(val p: Long)
