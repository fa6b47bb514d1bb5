package io.cloudx.sdk.internal.util

import android.content.Context

/** One instance a process, built on first [get] from the application context. */
class ContextSingleton<T : Any>(private val create: (Context) -> T) {

    @Volatile
    var instanceOrNull: T? = null
        private set

    fun get(context: Context): T =
        instanceOrNull ?: synchronized(this) {
            instanceOrNull ?: create(context.applicationContext ?: context).also { instanceOrNull = it }
        }
}
