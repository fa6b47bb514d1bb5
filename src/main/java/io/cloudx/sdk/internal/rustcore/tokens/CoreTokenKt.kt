@file:JvmName("CoreTokenKt")

package io.cloudx.sdk.internal.rustcore.tokens

/** Wraps this text as a JVM-only token. */
val String.tok: CoreToken get() = CoreToken.of(this)

/** The token bound to exactly this string, else a JVM-only token for it. */
val String.payloadTok: CoreToken get() = CoreTokens.forText(this)

/** [payloadTok] for a nullable string; null stays null. */
val String?.payloadTokOrNull: CoreToken? get() = this?.let(CoreTokens::forText)
