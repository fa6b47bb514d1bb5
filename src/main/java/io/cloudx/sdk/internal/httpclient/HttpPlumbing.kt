package io.cloudx.sdk.internal.httpclient

import android.content.Context
import android.webkit.WebSettings
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.util.ContextSingleton
import okhttp3.EventListener
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.Buffer
import okio.GzipSink
import okio.buffer

/** Marks a request as the SDK's own traffic (init, telemetry, auction), not an ad's. */
internal object CXInternalRequest

internal fun Request.Builder.markInternal(): Request.Builder = tag(CXInternalRequest::class.java, CXInternalRequest)

/** The kind of an SDK request, as a request tag. */
internal enum class CXRequestType { ARBITER }

/** A copy of the request for a new attempt, so that no state of an earlier attempt rides along. */
internal fun Request.withFreshConnectionState(): Request = newBuilder().build()

/** The host of an http(s) URL, or null when it isn't one. */
internal fun String.toHttpHostOrNull(): String? = toHttpUrlOrNull()?.host

/** The device's default User-Agent, read once. */
internal class UserAgentProvider(private val context: Context) {
    private val userAgent: String? by lazy {
        runCatching { WebSettings.getDefaultUserAgent(context) }.getOrNull()
            ?: System.getProperty("http.agent")
    }

    fun userAgentOrNull(): String? = userAgent

    companion object {
        private val singleton = ContextSingleton { UserAgentProvider(it) }
        fun instance(context: Context): UserAgentProvider = singleton.get(context)
    }
}

/** Stamps the device's User-Agent on each request that has none. */
internal class UserAgentInterceptor(private val provider: UserAgentProvider) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val ua = provider.userAgentOrNull()
        if (ua == null || request.header("User-Agent") != null) return chain.proceed(request)
        return chain.proceed(request.newBuilder().header("User-Agent", ua).build())
    }
}

/** Logs each request's method, URL and answer code. */
internal fun createLoggingInterceptor(): Interceptor {
    val logger = CXLogger.forComponent("Http")
    return Interceptor { chain ->
        val request = chain.request()
        logger.d("--> ${request.method} ${request.url}")
        try {
            chain.proceed(request).also { logger.d("<-- ${it.code} ${request.url}") }
        } catch (e: Exception) {
            logger.d("<-- failed ${request.url}: ${e.message}")
            throw e
        }
    }
}

/** Compresses request bodies with gzip and says so in Content-Encoding. */
internal class GzipRequestInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val body = request.body
        if (body == null || request.header("Content-Encoding") != null) return chain.proceed(request)
        // Compressed up front, so the body goes out with its length.
        val compressed = Buffer()
        GzipSink(compressed).buffer().use { body.writeTo(it) }
        val gzipped = compressed.readByteString().toRequestBody(body.contentType())
        return chain.proceed(
            request.newBuilder()
                .header("Content-Encoding", "gzip")
                .header("Content-Length", gzipped.contentLength().toString())
                .method(request.method, gzipped)
                .build(),
        )
    }
}

/** The network-side interceptor of the shared client; requests pass as they are. */
internal class ConnectionStateInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response = chain.proceed(chain.request())
}

/** Connection-state events: handed on to the wrapped listeners. */
internal object ConnectionStateEventListener {
    fun factory(inner: EventListener.Factory): EventListener.Factory = inner
}

/** OkHttp's call metrics: none are kept, so no listener is needed. */
internal object OkHttpMetricsEventListener {
    fun factory(): EventListener.Factory = EventListener.Factory { EventListener.NONE }
}

/** The version of the device's WebView, when one is installed. */
internal class WebViewInfoProvider(private val context: Context) {
    fun versionOrNull(): String? = runCatching {
        android.webkit.WebView.getCurrentWebViewPackage()?.versionName
    }.getOrNull()

    companion object {
        private val singleton = ContextSingleton { WebViewInfoProvider(it) }
        fun instance(context: Context): WebViewInfoProvider = singleton.get(context)
    }
}
