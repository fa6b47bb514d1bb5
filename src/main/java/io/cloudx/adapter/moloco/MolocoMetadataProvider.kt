/*
 * Version strings that MetadataProvider reports as adapterVersion and networkSdkVersion.
 */
package io.cloudx.adapter.moloco

const val AdapterVersion = "4.13.0.2"
const val MolocoSdkVersion = "4.13.0"
