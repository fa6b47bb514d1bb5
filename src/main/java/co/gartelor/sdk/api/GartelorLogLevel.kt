package co.gartelor.sdk.api

/**
 * Severity levels an [GartelorLogger] can emit.
 */
enum class GartelorLogLevel { VERBOSE, DEBUG, INFO, WARNING, ERROR }
