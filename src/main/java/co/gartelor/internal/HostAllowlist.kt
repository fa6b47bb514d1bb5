package co.gartelor.internal

import co.gartelor.sdk.api.GartelorBackend
import java.net.URI
import java.util.Locale

/**
 * Allowed-host matching for URLs the SDK opens.
 */
class HostAllowlist(backend: GartelorBackend) {
    /**
     * Null when the backend has no open-URL host; then only gartelor domains are allowed.
     */
    private val host = hostOf(backend)

    /** Allowed origins, each paired with its subdomain suffix (null for the configured backend's host). */
    fun allowedHostPatterns(): List<Pair<String, String?>> =
        listOf(
            // Always allow known gartelor domains, with and without "www.".
            FirstPartyHosts.ALLOWED_HOSTS.flatMap { h -> listOf("https://$h", "https://www.$h").map { it to ".$h" } },
            // Allow the configured backend's host; plain HTTP only for local or private hosts.
            (host?.let { listOfNotNull("https://$it", if (isLocalOrPrivateHost(it)) "http://$it" else null) }
                ?: emptyList()).map { it to null },
        ).flatten()

    /** True if the URL's host is the configured backend's host, or a known gartelor domain (or subdomain) over HTTPS. */
    fun isAllowedUrl(url: String): Boolean {
        // A malformed URL makes URI throw; the catch below turns it into false.
        try {
            val u = URI(url)
            val scheme = u.scheme?.lowercase(Locale.ROOT)
            // URLs without a host, such as relative or mailto ones, are rejected.
            val uHost = u.host?.lowercase(Locale.ROOT) ?: return false

            // The URL host is lowercased, so the backend host matches only if stored in lowercase.
            val isSameOrigin = host != null && uHost == host
            // Same-origin returns here; a subdomain check needs the leading dot so lookalike
            // suffixes don't match.
            if (isSameOrigin) return scheme == "https" || (scheme == "http" && isLocalOrPrivateHost(uHost))

            // Allow known gartelor domains (including subdomains) over HTTPS
            if (scheme == "https" && FirstPartyHosts.ALLOWED_HOSTS.any { h -> uHost == h || uHost.endsWith(".$h") }) return true
        } catch (e: Exception) {
            // Malformed URLs are not allowed.
        }
        return false
    }

    private companion object {
        /** Allowlist for the production backend. */
        val production = HostAllowlist(GartelorBackend.production)
    }
}
