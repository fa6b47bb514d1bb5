/*
 * Version constants that MetadataProvider reports as adapter and network SDK versions.
 */
package io.cloudx.adapter.pangle

internal const val AdapterVersion = "8.3.0.4.2"
internal const val PangleSdkVersion = "8.3.0.4"
