/*
 * Version strings used in the Meta mediation service identifier.
 */
package io.cloudx.adapter.meta

internal const val AdapterVersion = "6.22.0.1"
internal const val MetaSdkVersion = "6.22.0"
