/*
 * Version strings for this adapter and the Vungle SDK it targets.
 */
package io.cloudx.adapter.vungle

const val AdapterVersion = "7.7.9.1"

const val VungleSdkVersion = "7.7.9"
