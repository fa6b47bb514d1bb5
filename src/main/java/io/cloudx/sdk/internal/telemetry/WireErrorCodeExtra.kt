package io.cloudx.sdk.internal.telemetry

import android.os.Bundle
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.internal.ServerAnswer
import io.cloudx.sdk.internal.noFillConfigPayload

/** The extras key under which an adapter's error may carry the ad service's own error code. */
internal const val WIRE_ERROR_CODE_EXTRA = "wireErrorCode"

/** This error with the wire error code that [extraInfo] carries, for telemetry; unchanged without one. */
internal fun CloudXError.withWireErrorCodeFrom(extraInfo: Bundle?): CloudXError {
    if (extraInfo == null || !extraInfo.containsKey(WIRE_ERROR_CODE_EXTRA)) return this
    return CloudXError(code, message, ServerAnswer(extraInfo.getInt(WIRE_ERROR_CODE_EXTRA), noFillConfigPayload))
}
