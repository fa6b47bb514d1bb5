/*
 * Holds a suspended NetworkClient.executeRequest call between resumptions: its open
 * HttpURLConnection, step label and last result. On resumption it re-enters that method with
 * itself.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package co.gartelor.internal

import java.net.HttpURLConnection
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * Continuation for [NetworkClient.executeRequest].
 */
internal class HttpRequestContinuation(
    private val owner: NetworkClient,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var connection: HttpURLConnection? = null
    var label: Int = 0
    var result: Result<Any?> = Result.success(null)

    /**
     * Every ordinary argument is a null or zero placeholder, so only this object's fields carry
     * data into the call.
     */
    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        label = label or Int.MIN_VALUE
        return owner.executeRequest(null, null, 0, null, null, 0, null, null, null, this)
    }
}
