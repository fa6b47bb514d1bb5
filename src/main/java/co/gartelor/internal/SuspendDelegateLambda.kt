package co.gartelor.internal

internal class SuspendDelegateLambda(
    private val requester: HttpRequester,
    private val tag: String,
    private val method: String,
    private val attempt: Int,
    private val responseType: String?,
    private val fallback: Map<String, String>,
    private val params: Int,
    private val response: Function1<ConnectionCloser, Any?>,
    private val request: Function0<Any?>?,
    private val deepLink: Function1<Any?, Any?>,
    // The creating call hands the suspend lambda's completion last (null: none).
    completion: kotlin.coroutines.Continuation<Any?>?,
) : suspend (Int) -> Any? {
    /**
     * attemptIndex is ignored, so every retry repeats the same captured arguments, including
     * attempt.
     */
    override suspend fun invoke(attemptIndex: Int): Any? = requester.executeRequest(
        tag,
        method,
        attempt,
        responseType,
        fallback,
        params,
        response,
        request,
        deepLink,
    )
}
