package io.cloudx.sdk.internal.httpclient

import java.net.InetAddress

/**
 * Addresses resolved for a host, together with their [origin] (the hostname and whether the
 * resolution was pinned).
 */
internal class ResolvedAnswers(
    hostname: String,
    pinned: Boolean,
    private val addresses: List<InetAddress>,
) : AbstractList<InetAddress>() {
    val origin: DnsOrigin = DnsOrigin(hostname, pinned)

    /**
     * A read-only list view over addresses, so it can go wherever a List<InetAddress> is expected
     * while also carrying origin.
     */
    override val size: Int get() = addresses.size
    override fun get(index: Int): InetAddress = addresses[index]
}
