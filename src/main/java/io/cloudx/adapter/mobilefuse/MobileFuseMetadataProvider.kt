/*
 * Version strings for the wrapped MobileFuse SDK and for this adapter.
 */
package io.cloudx.adapter.mobilefuse

const val MobileFuseSdkVersion = "1.12.0"
const val AdapterVersion = "1.12.0.1"
