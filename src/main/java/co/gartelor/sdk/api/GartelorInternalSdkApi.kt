package co.gartelor.sdk.api

/**
 * Marks declarations that are part of the Gartelor SDK's internal surface.
 */
@Retention(AnnotationRetention.BINARY)
public annotation class GartelorInternalSdkApi
