package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.config.MissingAuctionEndpointException
import io.cloudx.sdk.internal.httpclient.RetryAfterException

/** Whether this init error is a terminal config decision — retrying cannot change the outcome. */
internal fun CloudXError.isTerminalInitError(): Boolean = when (code) {
    // These codes are terminal whatever the cause. Any code not listed falls to false and stays
    // retryable. A terminal error is not necessarily a rejection: NO_NETWORKS_CONFIGURED is
    // terminal but not a rejection.
    CloudXErrorCode.INVALID_APP_KEY,
    CloudXErrorCode.SDK_DISABLED,
    CloudXErrorCode.NO_NETWORKS_CONFIGURED,
    CloudXErrorCode.NO_ADAPTERS_FOUND,
    -> true

    // An invalid response is terminal only when caused by a missing auction endpoint;
    // any other invalid response stays retryable.
    CloudXErrorCode.NETWORK_INVALID_RESPONSE ->
        cause is MissingAuctionEndpointException
    else -> false
}

/** A definitive config rejection: invalid app key or `sdkDisabled`. */
internal fun CloudXError.isRejection(): Boolean =
    code == CloudXErrorCode.INVALID_APP_KEY ||
        code == CloudXErrorCode.SDK_DISABLED

/**
 * The `Retry-After` delay to honor for a declined config fetch, in millis — 0 when the
 * error carries none.
 */
internal fun CloudXError.retryAfterMs(): Long =
    (cause as? RetryAfterException)?.delayMs ?: 0L
