package io.cloudx.sdk.internal.util

import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** The SDK's threads: IO work on [IODispatcher], callbacks and views on the main thread. */
object ThreadUtils {

    val IODispatcher: CoroutineDispatcher get() = Dispatchers.IO

    val mainDispatcher: CoroutineDispatcher get() = Dispatchers.Main

    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    fun createIOScope(name: String): CoroutineScope =
        CoroutineScope(SupervisorJob() + IODispatcher + CoroutineName(name))

    fun createMainScope(name: String): CoroutineScope =
        CoroutineScope(SupervisorJob() + mainDispatcher + CoroutineName(name))

    /** Runs [block] at once on the main thread, else posts it there. */
    fun runOnMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
    }
}
