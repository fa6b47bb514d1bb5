package io.cloudx.sdk.internal.bid

import io.cloudx.sdk.internal.util.ThreadUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

/** Runs the session's bid-token collections on one scope, so that a new init or a deinit stops them all. */
internal class BidTokenCollectionCoalescer(
    val scope: CoroutineScope = ThreadUtils.createIOScope("BidTokenCollection"),
) {
    fun cancel() = scope.cancel()
}
