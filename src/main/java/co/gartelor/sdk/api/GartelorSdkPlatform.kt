package co.gartelor.sdk.api

/**
 * Which runtime this SDK is embedded in.
 */
enum class GartelorSdkPlatform(val value: String) {
    /**
     * Callers use value, the lowercase string, rather than the enum name.
     */
    ANDROID("android"),
    UNITY_ANDROID("unity_android");
}
