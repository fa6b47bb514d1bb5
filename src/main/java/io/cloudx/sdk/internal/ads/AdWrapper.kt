package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdQualityRequest
import io.cloudx.sdk.CloudXDestroyable
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.internal.util.CXResult
import java.util.concurrent.CancellationException
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow

/**
 * Closes this gate when [job] completes cancelled, no-op otherwise.
 */
@OptIn(InternalCoroutinesApi::class)
internal fun NetworkRequestStartGate.closeOnCancellation(job: Job) =
    job.invokeOnCompletion(true, true) {
        // Runs once cancelling starts, or at once if the job is already done.
        if (it is CancellationException) {
            close()
        }
    }

/** One loaded (or loading) ad of an ad network, as the loaders and managers hold it. */
internal interface AdWrapper : CloudXDestroyable {
    /** The ad as the publisher is told of it now. */
    val currentAdSnapshot: CloudXAd
    var adQualityRequest: CloudXAdQualityRequest?
    /** Called with the ad instance id when the ad-quality gate revokes this ad. */
    var adQualityRevoker: ((String) -> Unit)?
    val didStartNetworkRequest: Boolean get() = false

    suspend fun load(params: AdWrapperLoadParams): CXResult<CloudXAd>
}

/** What a load hands the wrapper: the floor for a mediator load. */
internal class AdWrapperLoadParams(val floorRevenuePerImpressionUsd: Double? = null)

/** Loads the wrapper's adapter with no floor. */
internal suspend fun AdWrapper.loadAdapterResult(): CXResult<CloudXAd> = load(AdWrapperLoadParams())

/** A fill that can move between ad instances through the coordinator's warm cache. */
internal interface TransferableFillWrapper : AdWrapper {
    val bidPayload: String get() = ""
    val didFireImpression: Boolean
    val isDestroyed: Boolean get() = false
    fun trackDestroyed(reason: String)
}

/** A wrapper that keeps the last error its ad network reported. */
internal interface LastErrorEvent {
    val lastErrorEvent: StateFlow<CloudXError?>
}

/** Lets the publisher turn off the reload of ads that expire while held. */
internal interface ExpiredAdReloadControl {
    fun disableExpiredAdReload()
}

/** Where a fill came from. */
internal enum class AdOrigin { CLOUDX_AUCTION, EXTERNAL_MEDIATOR }
