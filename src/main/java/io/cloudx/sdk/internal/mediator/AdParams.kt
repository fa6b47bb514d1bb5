/*
 * Base for mediator ad parameter objects: subclasses pass in the context, server extras and
 * logger, local extras stay empty, and the SDK version values come from adapter constants.
 */
package io.cloudx.sdk.internal.mediator

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.adapter.SDK_VERSION
import io.cloudx.sdk.internal.adapter.SDK_VERSION_CODE
import io.cloudx.sdk.mediator.CloudXMediatorParams

internal abstract class AdParams(
    override val context: Context,
    override val serverExtras: Bundle,
    override val logger: CloudXLogger,
) : CloudXMediatorParams {
    /**
     * Computed on each read with no backing field, so only a subclass override can supply local
     * extras.
     */
    override val localExtras: Map<String, Any?> get() = emptyMap()
    override val sdkVersion: String get() = SDK_VERSION
    override val sdkVersionCode: Int get() = SDK_VERSION_CODE
}
