package io.cloudx.sdk.internal.httpclient

import io.cloudx.sdk.internal.CXLogger
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import okhttp3.Call
import okhttp3.Connection
import okhttp3.EventListener
import okhttp3.Handshake
import okhttp3.HttpUrl
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response

/**
 * Wraps another [EventListener] and watches INIT calls. When such a call gets a 2xx HTTPS
 * response over a connection whose DNS origin was not pinned, the attempt is reported to
 * [DnsFilteredState] as a recovery. Every event is forwarded to the delegate.
 *
 * The DNS origin of a connection is taken from the [ResolvedAnswers] seen in `dnsEnd`, paired
 * with the TLS [Handshake] of that connection and stored in [ConnectionDnsOrigins].
 */
internal class DnsFilteredRecoveryListener(
    private val delegate: EventListener,
    private val state: DnsFilteredState,
    private val origins: ConnectionDnsOrigins,
    private val isInitHost: (String) -> Boolean,
) : EventListener() {

    companion object {
        private val logger = CXLogger.forComponent("DnsFilteredRecovery")

        /**
         * Wraps the listeners created by [inner]. By default the shared [DnsFilteredState] and
         * [ConnectionDnsOrigins] are used and INIT hosts are recognised by [CloudXResilientDns].
         */
        fun factory(
            inner: Factory,
            state: DnsFilteredState = DnsFilteredState.shared,
            origins: ConnectionDnsOrigins = ConnectionDnsOrigins.shared,
            isInitHost: (String) -> Boolean = { CloudXResilientDns.isSdkInitHost(it) },
        ): Factory = Factory { call ->
            DnsFilteredRecoveryListener(
                delegate = inner.create(call),
                state = state,
                origins = origins,
                isInitHost = isInitHost,
            )
        }
    }

    /**
     * DNS origin of the most recent lookup in this call. Each dnsEnd replaces it, so a handshake
     * is paired with the lookup just before it.
     */
    @Volatile private var lookup: DnsOrigin? = null

    @Volatile private var connection: Connection? = null

    @Volatile private var recovered = false

    /**
     * Token from DnsFilteredState, set only for calls to an INIT host. Null keeps every other call
     * from counting as a recovery.
     */
    @Volatile private var attempt: Long? = null

    // Pairs each TLS handshake (matched by identity) with the DNS origin that was resolved before it.
    private val handshakes = mutableListOf<Pair<Handshake, DnsOrigin>>()

    override fun callStart(call: Call) {
        // The token is taken at call start, so attempts are ordered by when they began rather than
        // when they finish.
        if (isInitHost(call.request().url.host)) attempt = state.beginAttempt()
        delegate.callStart(call)
    }

    override fun dnsEnd(call: Call, domainName: String, inetAddressList: List<InetAddress>) {
        // A list that is not ResolvedAnswers sets this to null, so a handshake after that lookup
        // gets no origin.
        lookup = (inetAddressList as? ResolvedAnswers)?.origin
        delegate.dnsEnd(call, domainName, inetAddressList)
    }

    override fun secureConnectEnd(call: Call, handshake: Handshake?) {
        // Read once, so the null check and the stored pair see the same value.
        val origin = lookup
        if (handshake != null && origin != null) {
            synchronized(handshakes) { handshakes.add(handshake to origin) }
        }
        delegate.secureConnectEnd(call, handshake)
    }

    override fun connectionAcquired(call: Call, connection: Connection) {
        // Matched by identity because two connections can carry equal handshakes. A pooled
        // connection has no handshake from this call and a plain HTTP one has none, so nothing is
        // recorded here for either.
        connection.handshake()
            ?.let { handshake ->
                synchronized(handshakes) { handshakes.find { it.first === handshake }?.second }
            }
            ?.let { origin -> origins.record(connection, origin) }
        // Kept so responseHeadersEnd can look up this connection's origin. It is cleared on
        // release so a later response never reads a released connection.
        this.connection = connection
        delegate.connectionAcquired(call, connection)
    }

    override fun connectionReleased(call: Call, connection: Connection) {
        this.connection = null
        delegate.connectionReleased(call, connection)
    }

    // Decided while the connection is still known; applied in `callEnd`.
    override fun responseHeadersEnd(call: Call, response: Response) {
        // Overwritten per response, so after a redirect or follow-up only the final response
        // decides.
        recovered = isRecovery(call, response)
        delegate.responseHeadersEnd(call, response)
    }

    override fun callEnd(call: Call) {
        val token = attempt
        if (recovered && token != null) {
            recovered = false
            // Read before recording, so the message is logged only when this recovery cleared the
            // verdict.
            val wasFiltered = state.isFiltered
            state.recordRecovery(token)
            if (wasFiltered && !state.isFiltered) {
                logger.i("dnsFiltered cleared: ${call.request().url.host} answered 2xx over a normally resolved connection")
            }
        }
        delegate.callEnd(call)
    }

    override fun callFailed(call: Call, ioe: IOException) {
        // A call that fails after successful headers must not count as a recovery.
        recovered = false
        delegate.callFailed(call, ioe)
    }

    // A recovery is a successful HTTPS response for the call's own host, carried by a connection
    // whose DNS origin was not pinned and belongs to that same host.
    private fun isRecovery(call: Call, response: Response): Boolean {
        // Calls without a token are not INIT calls and never count.
        if (attempt == null || !response.isSuccessful) return false
        // response.request is the last request after redirects. Its host must still match the
        // call's, so a redirect to another host does not count.
        val url = response.request.url
        return url.isHttps
                && url.host.equals(call.request().url.host, ignoreCase = true)
                && connection?.let(origins::get)?.let {
                    !it.pinned && it.hostname.equals(url.host, ignoreCase = true)
                } == true
    }

    /**
     * The remaining events are only forwarded.
     */
    override fun proxySelectStart(call: Call, url: HttpUrl) = delegate.proxySelectStart(call, url)
    override fun proxySelectEnd(call: Call, url: HttpUrl, proxies: List<Proxy>) = delegate.proxySelectEnd(call, url, proxies)
    override fun dnsStart(call: Call, domainName: String) = delegate.dnsStart(call, domainName)

    override fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) =
        delegate.connectStart(call, inetSocketAddress, proxy)

    override fun secureConnectStart(call: Call) = delegate.secureConnectStart(call)

    override fun connectEnd(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy, protocol: Protocol?) =
        delegate.connectEnd(call, inetSocketAddress, proxy, protocol)

    override fun connectFailed(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy, protocol: Protocol?, ioe: IOException) =
        delegate.connectFailed(call, inetSocketAddress, proxy, protocol, ioe)

    override fun requestHeadersStart(call: Call) = delegate.requestHeadersStart(call)
    override fun requestHeadersEnd(call: Call, request: Request) = delegate.requestHeadersEnd(call, request)
    override fun requestBodyStart(call: Call) = delegate.requestBodyStart(call)
    override fun requestBodyEnd(call: Call, byteCount: Long) = delegate.requestBodyEnd(call, byteCount)
    override fun requestFailed(call: Call, ioe: IOException) = delegate.requestFailed(call, ioe)
    override fun responseHeadersStart(call: Call) = delegate.responseHeadersStart(call)
    override fun responseBodyStart(call: Call) = delegate.responseBodyStart(call)
    override fun responseBodyEnd(call: Call, byteCount: Long) = delegate.responseBodyEnd(call, byteCount)
    override fun responseFailed(call: Call, ioe: IOException) = delegate.responseFailed(call, ioe)
    override fun canceled(call: Call) = delegate.canceled(call)
    override fun satisfactionFailure(call: Call, response: Response) = delegate.satisfactionFailure(call, response)
    override fun cacheHit(call: Call, response: Response) = delegate.cacheHit(call, response)
    override fun cacheMiss(call: Call) = delegate.cacheMiss(call)
    override fun cacheConditionalHit(call: Call, cachedResponse: Response) = delegate.cacheConditionalHit(call, cachedResponse)
}
