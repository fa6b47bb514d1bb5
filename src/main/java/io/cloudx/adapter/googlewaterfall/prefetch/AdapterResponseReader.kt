/*
 * Turns SDK response info into an ExtractedFill record that implements LoadedAdResponse,
 * normalizing missing or blank strings to null. It also maps SDK load error codes onto the shared
 * LoadErrorKind.
 */
package io.cloudx.adapter.googlewaterfall.prefetch

import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError
import com.google.android.libraries.ads.mobile.sdk.common.ResponseInfo

import io.cloudx.adapter.googlecommon.LoadErrorKind
import io.cloudx.adapter.googlecommon.LoadedAdResponse

/** Reads the winning ad source and response identifiers from a [ResponseInfo]. Null-safe. */
internal object AdapterResponseReader {
    /**
     * Each field is read on its own; a blank value such as a source name of " " becomes null.
     */
    fun extract(info: ResponseInfo?): ExtractedFill {
        // Null info gives a record with every field null.
        if (info == null) return ExtractedFill(null, null, null, null, null)
        // If no ad source is reported, both winner fields are null.
        val source = info.loadedAdSourceResponseInfo
        return ExtractedFill(
            winnerSourceName = source?.name?.takeIf { it.isNotBlank() },
            winnerInstanceName = source?.instanceName?.takeIf { it.isNotBlank() },
            mediationGroupName = info.responseExtras?.getString("mediation_group_name")?.takeIf { it.isNotBlank() },
            creativeId = info.responseExtras?.getString("creative_id")?.takeIf { it.isNotBlank() },
            responseId = info.responseId?.takeIf { it.isNotBlank() },
        )
    }

    /**
     * extract never sets adUnitId, so it stays at its null default.
     */
    data class ExtractedFill(
        override val winnerSourceName: String?,
        override val winnerInstanceName: String?,
        override val mediationGroupName: String?,
        override val creativeId: String?,
        override val responseId: String?,
        override val adUnitId: String? = null,
    ) : LoadedAdResponse
}

/**
 * Only two codes keep their meaning; for example, any other code, such as a no-fill code, becomes
 * OTHER.
 */
internal fun LoadAdError.ErrorCode.toLoadErrorKind(): LoadErrorKind = when (this) {
    LoadAdError.ErrorCode.APP_ID_MISSING -> LoadErrorKind.APP_ID_MISSING
    LoadAdError.ErrorCode.INVALID_REQUEST -> LoadErrorKind.INVALID_REQUEST
    else -> LoadErrorKind.OTHER
}
