package io.cloudx.sdk.internal.httpclient

import android.content.Context
import io.cloudx.sdk.internal.testing.CXDebugConfig
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.WeakHashMap
import okhttp3.Connection
import okhttp3.Dns

/** Resolves a hostname to its addresses. */
internal fun interface HostResolver {
    fun resolve(hostname: String): List<InetAddress>
}

/** Where a connection's addresses came from: the hostname, and whether they were pinned. */
internal data class DnsOrigin(val hostname: String, val pinned: Boolean)

/** The DNS origin of each open connection, held weakly. */
internal class ConnectionDnsOrigins {
    private val origins = WeakHashMap<Connection, DnsOrigin>()

    @Synchronized fun record(connection: Connection, origin: DnsOrigin) {
        origins[connection] = origin
    }

    @Synchronized fun get(connection: Connection): DnsOrigin? = origins[connection]

    companion object {
        val shared = ConnectionDnsOrigins()
    }
}

/** Why the SDK's hosts count as DNS-filtered, weakest first; [wire] is the telemetry value. */
internal enum class DnsFilteredReason(val wire: String) {
    ERROR("error"),
    SINKHOLE("sinkhole");

    /** The stronger of this and [other]. */
    fun strongest(other: DnsFilteredReason?): DnsFilteredReason =
        if (other != null && other.ordinal > ordinal) other else this
}

internal class DnsTimeoutException(message: String) : UnknownHostException(message)

internal class DnsUnavailableException(message: String) : UnknownHostException(message)

/** The error of a failed cache-bypass lookup, with the platform's error as its cause. */
internal fun cacheBypassFailure(error: Throwable?, rcode: Int?, message: String): UnknownHostException =
    UnknownHostException(if (rcode != null) "$message [rcode=$rcode]" else message).apply {
        if (error != null) initCause(error)
    }

/**
 * The SDK's DNS: the system resolver, its answers tagged with their origin. It has no addresses of
 * its own, so nothing is ever pinned.
 */
internal object CloudXResilientDns {

    private val system = object : Dns {
        override fun lookup(hostname: String): List<InetAddress> =
            ResolvedAnswers(hostname, pinned = false, Dns.SYSTEM.lookup(hostname))
    }

    fun forContext(@Suppress("UNUSED_PARAMETER") context: Context): Dns = system

    fun forRenderer(@Suppress("UNUSED_PARAMETER") context: Context): Dns = system

    /** True for the init server's host. */
    fun isSdkInitHost(host: String): Boolean =
        CXDebugConfig.initServer.url.toHttpHostOrNull()?.equals(host, ignoreCase = true) == true

    /** Runs [block] as traffic that is no customer request; with no rescue, it just runs. */
    fun <T> withRescueSuppressed(block: () -> T): T = block()
}
