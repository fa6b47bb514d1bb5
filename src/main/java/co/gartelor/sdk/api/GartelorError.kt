package co.gartelor.sdk.api

/**
 * Base type for all SDK-surfaced errors.
 */
sealed class GartelorError(
    open val statusCode: Int,
    open val path: String,
    override val message: String,
    open val timestamp: String,
) : Exception(message) {

    /**
     * An error returned by the Gartelor API.
     */
    data class ApiError(
        override val statusCode: Int,
        override val path: String,
        override val message: String,
        override val timestamp: String,
    ) : GartelorError(statusCode, path, message, timestamp)

    /**
     * A network error.
     */
    data class NetworkError(
        override val statusCode: Int = 0,
        override val path: String = "",
        override val message: String,
        override val timestamp: String = "",
    ) : GartelorError(statusCode, path, message, timestamp)

    /**
     * The SDK configuration is invalid.
     */
    data class InvalidConfiguration(
        override val message: String = "Invalid SDK configuration",
    ) : GartelorError(statusCode = 0, path = "", message = message, timestamp = "")

    /**
     * The operation was attempted in an invalid state.
     */
    data class InvalidState(
        override val message: String,
    ) : GartelorError(statusCode = 0, path = "", message = message, timestamp = "")

    /**
     * Account linking failed.
     */
    data class LinkingError(
        override val message: String,
    ) : GartelorError(statusCode = 0, path = "", message = message, timestamp = "")

    /**
     * The SDK is disabled.
     */
    data class SdkDisabled(
        override val message: String = "SDK has been disabled.",
    ) : GartelorError(statusCode = 0, path = "", message = message, timestamp = "")

    /**
     * An unexpected / uncategorized error.
     */
    data class UnknownError(
        override val statusCode: Int = 0,
        override val path: String = "",
        override val message: String = "An unexpected error occurred.",
        override val timestamp: String = "",
    ) : GartelorError(statusCode, path, message, timestamp)
}
