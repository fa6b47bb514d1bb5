package io.cloudx.sdk.internal.ads

import java.util.concurrent.CancellationException
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job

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
