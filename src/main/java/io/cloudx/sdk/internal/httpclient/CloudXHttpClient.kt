package io.cloudx.sdk.internal.httpclient

import android.content.Context
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.sdk.internal.util.ContextSingleton
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Factory for the shared [OkHttpClient] instances used by CloudX HTTP callers.
 *
 * Each client is lazily constructed on first access via [ContextSingleton] and cached per
 * context. Every variant is derived from [instance] via [OkHttpClient.newBuilder], so they share
 * its connection pool, interceptors, event listeners and timeouts.
 */
object CloudXHttpClient {

    /**
     * This is the interval applied by withKeepAlivePing to the pinging and pinging-gzip clients.
     */
    private const val KEEP_ALIVE_PING_SECONDS = 25L

    /**
     * The single shared client. Cached per context via [ContextSingleton].
     */
    private val singleton = ContextSingleton {
        OkHttpClient.Builder()
            // Registered first → runs before the logging interceptor.
            .addInterceptor(UserAgentInterceptor(UserAgentProvider.instance(it)))
            // Registered second → runs after UserAgentInterceptor, so the logged UA is the final,
            // stamped one.
            .addInterceptor(createLoggingInterceptor())
            // Networking-state tracker, registered as a network interceptor.
            .addNetworkInterceptor(ConnectionStateInterceptor())
            // The observer chain: DnsFilteredRecoveryListener wrapping ConnectionStateEventListener
            // wrapping OkHttpMetricsEventListener. Applied to the base client, so every derived
            // client inherits it.
            .eventListenerFactory(
                DnsFilteredRecoveryListener.factory(
                    ConnectionStateEventListener.factory(OkHttpMetricsEventListener.factory()),
                ),
            )
            .dns(CloudXResilientDns.forContext(it))
            .connectTimeout(15L, TimeUnit.SECONDS)
            .readTimeout(30L, TimeUnit.SECONDS)
            .writeTimeout(30L, TimeUnit.SECONDS)
            // Bound the WHOLE call — connect/read/write above are per-phase and unconstrained
            // as a total.
            .callTimeout(30L, TimeUnit.SECONDS)
            // Disable OkHttp's implicit retry on connection failure.
            .retryOnConnectionFailure(false)
            .build()
    }

    /**
     * A renderer-only client: the shared base client rebuilt with
     * [CloudXResilientDns.forRenderer] as its DNS.
     */
    private val rendererSingleton = ContextSingleton {
        // Calling instance(it) builds the base client first if needed, so this variant starts from
        // the fully configured base with only the DNS replaced.
        instance(it).newBuilder()
            .dns(CloudXResilientDns.forRenderer(it))
            .build()
    }

    /**
     * Adds a [KEEP_ALIVE_PING_SECONDS]-second HTTP/2 PING interval, which keeps an idle HTTP/2
     * connection warm between calls.
     */
    internal fun OkHttpClient.Builder.withKeepAlivePing(): OkHttpClient.Builder =
        pingInterval(KEEP_ALIVE_PING_SECONDS, TimeUnit.SECONDS)

    private val pingingSingleton = ContextSingleton {
        instance(it).newBuilder()
            .withKeepAlivePing()
            .build()
    }

    /**
     * gzip-enabled client: [instance] plus [GzipRequestInterceptor] as a network interceptor.
     */
    private val gzipSingleton = ContextSingleton {
        instance(it).newBuilder()
            .addNetworkInterceptor(GzipRequestInterceptor())
            .build()
    }

    /**
     * gzip + keep-alive PING: [gzipInstance] with [withKeepAlivePing] applied.
     */
    private val pingingGzipSingleton = ContextSingleton {
        // This is built on gzipInstance, not instance, so it keeps GzipRequestInterceptor and adds
        // the PING interval on top.
        gzipInstance(it).newBuilder()
            .withKeepAlivePing()
            .build()
    }

    /** Returns (and lazily creates) the shared client for this context. */
    fun instance(context: Context): OkHttpClient = singleton.get(context)

    /**
     * Returns (and lazily creates) the renderer-only client, which differs from [instance] only
     * in its DNS.
     */
    fun rendererInstance(context: Context): OkHttpClient = rendererSingleton.get(context)

    /** 25 s HTTP/2 PING keep-alive — see [withKeepAlivePing]. */
    fun pingingInstance(context: Context): OkHttpClient = pingingSingleton.get(context)

    /** Gzip-enabled client — see [gzipSingleton]. */
    fun gzipInstance(context: Context): OkHttpClient = gzipSingleton.get(context)

    /** gzip + 25 s PING — see [pingingGzipSingleton]. */
    fun pingingGzipInstance(context: Context): OkHttpClient = pingingGzipSingleton.get(context)

    /** Host of the configured init server URL, or null if unparseable. */
    private fun unifiedHost(): String? =
        CXDebugConfig.initServer.url.toHttpHostOrNull()

    /** True when [url]'s host is the unified endpoint host (case-insensitive). */
    internal fun isUnifiedHost(url: String): Boolean {
        // A URL whose host can't be parsed is never treated as unified, so clientFor falls back to
        // instance.
        val host = url.toHttpHostOrNull() ?: return false
        // If the init server URL is unparseable, unifiedHost() is null and this comparison is
        // false for every host.
        return host.equals(unifiedHost(), ignoreCase = true)
    }

    /**
     * The client to use for [url]: [pingingInstance] for the unified host,
     * [instance] for everything else.
     */
    fun clientFor(context: Context, url: String): OkHttpClient =
        if (isUnifiedHost(url)) pingingInstance(context) else instance(context)

    /** Gzip-capable counterpart of [clientFor]. */
    fun gzipClientFor(context: Context, url: String): OkHttpClient =
        if (isUnifiedHost(url)) pingingGzipInstance(context) else gzipInstance(context)

    /**
     * Hosts already pre-warmed this process lifetime, keyed by bare host ([toHttpHostOrNull]),
     * so each host is warmed at most once.
     */
    private val prewarmedHosts: MutableSet<String> =
        Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())

    /** Test hook: clear the pre-warmed-host set so a case starts from a known state. */
    internal fun resetPrewarmedHostsForTest() {
        // After clearing, prewarm runs again for hosts it had already claimed.
        prewarmedHosts.clear()
    }

    /**
     * Test hook: whether a pre-warm for [url]'s host has been claimed this session.
     */
    internal fun isHostPrewarmed(url: String): Boolean =
        url.toHttpHostOrNull()?.let { it in prewarmedHosts } ?: false

    /**
     * Pre-open the connection to [url]'s host, once per host. Best-effort: a fire-and-forget
     * HEAD on a daemon thread; any failure is logged and swallowed.
     */
    fun prewarm(context: Context, url: String) {
        // The key is the bare host, so two URLs on the same host share a single warm-up.
        val host = url.toHttpHostOrNull() ?: return
        // add() is an atomic claim, so concurrent callers for one host start only one thread. The
        // claim is taken before the thread runs, so a warm-up that fails is not retried this
        // process.
        if (!prewarmedHosts.add(host)) return // already pre-warmed this host this session
        // Application context captured on the caller thread — never touch a live Activity/Context
        // from the daemon thread.
        val appContext = context.applicationContext
        // Daemon thread, so a stalled warm-up never blocks JVM shutdown.
        Thread({
            // Client construction can throw too; a failure is logged and the warm-up skipped.
            val client = try {
                // This uses the same selection as real calls, so the unified host is warmed
                // through the pinging client.
                clientFor(appContext, url)
            } catch (e: Exception) {
                CXLogger.w("CloudXHttpClient", "prewarm client construction failed", e)
                // This exits only the thread's lambda, and the host stays claimed.
                return@Thread
            }
            // Raw connection warm-up — not a customer request, so the DNS rescue is suppressed.
            CloudXResilientDns.withRescueSuppressed {
                prewarmConnection(client, url)
            }
        }, "CloudXPrewarm").apply { isDaemon = true }.start()
    }

    /**
     * Pre-warm the unified host.
     * Equivalent to `prewarm(context, CXDebugConfig.initServer.url)`.
     */
    fun prewarmUnifiedHost(context: Context) {
        prewarm(context, CXDebugConfig.initServer.url)
    }

    /**
     * Issues an internal-marked HEAD to [url] with [client] and closes the response without
     * reading it. Any failure is logged and swallowed.
     */
    internal fun prewarmConnection(client: OkHttpClient, url: String) {
        // HEAD carries no response body, so the warm-up costs only the connection setup and
        // headers.
        val request = Request.Builder().url(url).head().markInternal().build()
        try {
            // use() closes the response, which hands the connection back to the pool for later
            // calls.
            client.newCall(request).execute().use { /* warm the pool only — never consume the body */ }
        } catch (e: Exception) {
            // Logged at debug level because a failed warm-up has no effect on later requests.
            CXLogger.d("CloudXHttpClient", "prewarm request did not complete: ${e.message}")
        }
    }
}
