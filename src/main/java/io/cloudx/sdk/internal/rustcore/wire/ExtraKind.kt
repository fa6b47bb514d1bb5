package io.cloudx.sdk.internal.rustcore.wire

/** Kind of an extra value; [code] is its wire string, equal to the variant name. */
enum class ExtraKind(val code: String) { Str("Str"), Bool("Bool"), Int("Int"), Long("Long"), Double("Double"), Object("Object"), Array("Array") }
