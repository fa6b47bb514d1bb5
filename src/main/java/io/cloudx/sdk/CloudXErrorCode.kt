/*
 * Lists each error the SDK and its adapters report, each with a fixed int and a default
 * description. When a CloudXError has no message, formattedMessage falls back to the description;
 * for example, NO_FILL alone prints "NO_FILL (300): No fill".
 */
package io.cloudx.sdk

/**
 * The SDK's error codes, each with a stable int [code]: 1xx initialization, 2xx network,
 * 3xx ad load and show, 5xx internal, 6xx adapter.
 */
enum class CloudXErrorCode(val code: Int, val description: String) {
    /**
     * CloudXAdView reports this when the SDK is not initialized within its queued-load timeout.
     */
    NOT_INITIALIZED(100, "SDK not initialized"),
    INVALID_APP_KEY(101, "Invalid app key"),
    SDK_DISABLED(102, "SDK disabled by the server"),
    NO_NETWORKS_CONFIGURED(103, "No ad networks configured"),
    NO_ADAPTERS_FOUND(104, "No adapters found for the configured networks"),

    NETWORK_ERROR(200, "Network error"),
    /**
     * Throwable.toCloudXError maps socket and coroutine timeouts here, other IOExceptions to
     * NETWORK_ERROR, and everything else to INTERNAL_ERROR.
     */
    NETWORK_TIMEOUT(201, "Network timeout"),
    NETWORK_INVALID_RESPONSE(202, "Invalid server response"),
    NETWORK_CLIENT_ERROR(203, "Client error"),
    NETWORK_SERVER_ERROR(204, "Server error"),
    NETWORK_TOO_MANY_REQUESTS(205, "Too many requests"),

    NO_FILL(300, "No fill"),
    ADS_DISABLED(301, "Ads disabled by the server"),
    LOAD_FAILED(302, "Ad load failed"),
    LOAD_REJECTED_CONCURRENCY(303, "Concurrent ad load limit reached"),
    AD_NOT_READY(304, "Ad not ready"),
    AD_ALREADY_SHOWING(305, "Ad already showing"),
    AD_QUALITY_BLOCKED(306, "Ad blocked by the ad-quality gate"),

    INTERNAL_ERROR(500, "Internal error"),

    /**
     * This is the no-fill that the Mintegral, Vungle and Pangle helpers report, separate from the
     * SDK-level NO_FILL (300).
     */
    ADAPTER_NO_FILL(600, "Adapter no fill"),
    ADAPTER_INITIALIZATION_ERROR(601, "Adapter initialization error"),
    ADAPTER_NOT_INITIALIZED(602, "Adapter not initialized"),
    ADAPTER_INVALID_SERVER_EXTRAS(603, "Adapter invalid server extras"),
    ADAPTER_INVALID_CONFIGURATION(604, "Adapter invalid configuration"),
    ADAPTER_INVALID_LOAD_STATE(605, "Adapter invalid load state"),
    ADAPTER_LOAD_TIMEOUT(606, "Adapter load timeout"),
    ADAPTER_TIMEOUT(607, "Adapter timeout"),
    ADAPTER_AD_NOT_READY(608, "Adapter ad not ready"),
    ADAPTER_AD_EXPIRED(609, "Adapter ad expired"),
    ADAPTER_AD_FREQUENCY_CAPPED(610, "Adapter ad frequency capped"),
    /**
     * Vungle play failures map here, while its load failures map to ADAPTER_NO_FILL.
     */
    ADAPTER_DISPLAY_FAILED(611, "Adapter display failed"),
    ADAPTER_BAD_REQUEST(612, "Adapter bad request"),
    ADAPTER_NO_CONNECTION(613, "Adapter no connection"),
    ADAPTER_SERVER_ERROR(614, "Adapter server error"),
    ADAPTER_WEBVIEW_ERROR(615, "Adapter WebView error"),
    ADAPTER_MISSING_NATIVE_AD_ASSETS(616, "Adapter native ad assets missing"),
    /**
     * Pangle load errors other than its NO_AD code map here.
     */
    ADAPTER_INTERNAL_ERROR(617, "Adapter internal error"),
}
