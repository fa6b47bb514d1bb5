package io.cloudx.sdk.internal.httpclient

import android.net.DnsResolver
import android.os.CancellationSignal
import java.net.InetAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/**
 * A [HostResolver] that issues a fresh DNS query via [DnsResolver.query], with the resolver's
 * cache lookup and cache store both disabled.
 *
 * Errors thrown: [DnsUnavailableException] when the wait is interrupted, [DnsTimeoutException]
 * when the platform doesn't deliver an answer within [timeoutMs], and the exception built by
 * [cacheBypassFailure] when the query failed or returned an empty answer.
 *
 * @param timeoutMs maximum time to block waiting for the platform callback. Defaults to 5 s.
 */
internal class CacheBypassHostResolver(
    private val timeoutMs: Long = 5_000L,
) : HostResolver {

    override fun resolve(hostname: String): List<InetAddress> {
        val cancellation = CancellationSignal()
        // One count suffices because exactly one of onAnswer or onError is expected to release the
        // waiting thread.
        val latch = CountDownLatch(1)
        // The callback may run on another thread. Each result is set before countDown() and read
        // only after await() returns true, so the values are visible here.
        val answers = AtomicReference<List<InetAddress>?>(null)
        val rcode = AtomicReference<Int?>(null)
        val failure = AtomicReference<Throwable?>(null)

        DnsResolver.getInstance().query(
            null, // network → use the system default network for this query
            hostname,
            // Skip both the cache lookup and the cache store.
            DnsResolver.FLAG_NO_CACHE_LOOKUP or DnsResolver.FLAG_NO_CACHE_STORE,
            // Run the completion callback inline on the thread that delivers it.
            Runnable::run,
            cancellation,
            object : DnsResolver.Callback<List<InetAddress>> {
                override fun onAnswer(answer: List<InetAddress>, code: Int) {
                    answers.set(answer)
                    rcode.set(code)
                    latch.countDown()
                }

                override fun onError(error: DnsResolver.DnsException) {
                    failure.set(error)
                    latch.countDown()
                }
            },
        )

        val finished = try {
            latch.await(timeoutMs, TimeUnit.MILLISECONDS)
        } catch (e: InterruptedException) {
            // Restore the interrupt flag so callers can still see it. Then cancel so the pending
            // query stops and no late callback fires.
            Thread.currentThread().interrupt()
            cancellation.cancel()
            throw DnsUnavailableException(
                "Cache-bypass DNS interrupted for $hostname",
            ).apply { initCause(e) }
        }

        if (!finished) {
            // Cancel on timeout so a late answer is not delivered to a caller that has already
            // given up.
            cancellation.cancel()
            throw DnsTimeoutException(
                "Cache-bypass DNS timed out after ${timeoutMs}ms for $hostname",
            )
        }

        val resolved = answers.get()
        // An empty answer counts as a failure, not as an empty result, and falls through to the
        // exception below.
        if (!resolved.isNullOrEmpty()) return resolved

        // Precedence is error, then rcode, then neither. For example, an empty answer with code 3
        // gives "Cache-bypass DNS could not resolve host (empty answer, rcode=3)".
        val reason = buildString {
            val err = failure.get()
            val rc = rcode.get()
            if (err != null) append(": ").append(err)
            else if (rc != null) append(" (empty answer, rcode=").append(rc).append(')')
            else append(" (empty answer)")
        }
        throw cacheBypassFailure(
            failure.get(),
            rcode.get(),
            "Cache-bypass DNS could not resolve $hostname$reason",
        )
    }

}
