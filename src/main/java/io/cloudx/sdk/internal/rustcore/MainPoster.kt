package io.cloudx.sdk.internal.rustcore

import io.cloudx.sdk.internal.util.ThreadUtils

/**
 * Posts work to the thread the SDK emits on. [Default] runs it on the main thread; plain JVM supplies a
 * direct poster.
 */
fun interface MainPoster {
    /**
     * The block runs on the poster's thread; with a direct poster, that is the caller's thread.
     */
    fun post(block: () -> Unit)

    companion object {
        val Default: MainPoster = MainPoster { ThreadUtils.runOnMain(it) }
    }
}
