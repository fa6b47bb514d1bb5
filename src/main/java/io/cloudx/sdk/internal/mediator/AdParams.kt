package io.cloudx.sdk.internal.mediator

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.mediator.CloudXMediatorParams

internal abstract class AdParams(
    override val context: Context,
    override val serverExtras: Bundle,
    override val logger: CloudXLogger,
) : CloudXMediatorParams {
    override val localExtras: Map<String, Any?> get() = emptyMap()
    /**
     * Keep in step with sdkVersionCode: 4.12.0 maps to 4×1,000,000 + 12×1,000 + 0 = 4012000.
     */
    override val sdkVersion: String get() = "4.12.0"
    override val sdkVersionCode: Int get() = 4012000
}
