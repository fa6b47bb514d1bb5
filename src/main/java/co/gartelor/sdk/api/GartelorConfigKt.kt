/*
 * Derives a Unity-bridge variant of a config, exposed to Java under the GartelorConfigKt class.
 */
@file:JvmName("GartelorConfigKt")

package co.gartelor.sdk.api

/**
 * Data-class copy keeps every other field and only replaces sdkPlatform with UNITY_ANDROID.
 */
internal fun GartelorConfig.toUnityBridgeConfig() = copy(sdkPlatform = GartelorSdkPlatform.UNITY_ANDROID)
