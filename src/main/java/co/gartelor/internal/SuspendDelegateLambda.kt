package co.gartelor.internal

internal class SuspendDelegateLambda(
    private val requester: HttpRequester,
    private val baseUrl: String,
    private val path: String,
    private val method: Int,
    private val body: String?,
    private val extraHeaders: Map<String, String>,
    private val timeoutMs: Int,
    private val onConnection: Function1<ConnectionCloser, Any?>,
    private val beforeSend: Function0<Any?>?,
    private val decoder: Function1<Any?, Any?>,
    // The creating call hands the suspend lambda's completion last (null: none).
    completion: kotlin.coroutines.Continuation<Any?>?,
) : suspend (Int) -> Any? {
    /**
     * attemptIndex is ignored, so every retry repeats the same captured arguments.
     */
    override suspend fun invoke(attemptIndex: Int): Any? = requester.executeRequest(
        baseUrl,
        path,
        method,
        body,
        extraHeaders,
        timeoutMs,
        onConnection,
        beforeSend,
        decoder,
    )
}
