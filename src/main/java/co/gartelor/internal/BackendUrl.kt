package co.gartelor.internal

import co.gartelor.sdk.api.GartelorBackend

/**
 * The production hosts. A custom backend URL naming one of them is rejected in favour of
 * `GartelorBackend.production`.
 */
internal val PRODUCTION_HOSTS = setOf("link-api.example", "att-link-api.example")

/**
 * Hosts that always count as local; plain HTTP is allowed to them.
 */
internal val LOCAL_HOSTS = setOf("localhost", "127.0.0.1")

/**
 * The backend base URL: the backend's URL (a trailing slash stripped, so either form yields the
 * same base), or the production host when none is set, followed by the API version path.
 */
internal fun baseUrl(backend: GartelorBackend): String =
    "${backend.url?.removeSuffix("/") ?: "https://link-api.example"}/fc-link-api/v1"

/** Whether `host` is localhost, 127.0.0.1 or a private IPv4 address. */
internal fun isLocalOrPrivateHost(host: String): Boolean {
    if (host in LOCAL_HOSTS) return true
    val octets = host.split('.').map {
        // A part that is not 1 to 3 ASCII digits becomes null, so any hostname fails the IPv4
        // check below.
        if (it.length !in 1..3 || !it.all { c -> c in '0'..'9' }) return@map null
        if (it.length > 1 && it[0] == '0') return@map null // leading zeros are rejected
        it.toInt()
    }
    if (octets.size != 4 || octets.any { it == null || it > 255 }) return false
    val (a, b) = octets.requireNoNulls()
    return a == 10 || (a == 172 && b in 16..31) || (a == 192 && b == 168)
}

/**
 * Checks that a backend URL is a bare scheme://host[:port]: no user info, query, fragment or
 * path, a port in range, https (http only for local or private hosts) and not a production host.
 *
 * @return null when the URL is acceptable, otherwise a short human-readable reason for the error.
 */
internal fun validateUrl(url: String): String? {
    if (url.isEmpty()) return "is empty"
    if (url.any { it.isWhitespace() }) return "contains whitespace"

    // A URL that fails to parse gives null and the same "no host" reason.
    val uri = runCatching { java.net.URI(url) }.getOrNull()
    val scheme = uri?.scheme?.lowercase()
    val host = uri?.host?.lowercase()
    if (uri == null || scheme == null || host.isNullOrEmpty()) return "is not a URL with a host"

    if (uri.rawUserInfo != null) return "has user info"
    if (uri.rawQuery != null || uri.rawFragment != null) return "has a query or fragment"
    val rawPath = uri.rawPath
    // A lone slash is allowed, matching the trailing slash that baseUrl strips.
    if (!rawPath.isNullOrEmpty() && rawPath != "/") return "has a path"
    // URI reports -1 when no port is given.
    if (uri.port != -1 && uri.port !in 1..65535) return "has a port out of range"

    when (scheme) {
        "https" -> Unit
        "http" -> if (!isLocalOrPrivateHost(host)) {
            return "must use https (http only for localhost, 127.0.0.1 and private IPv4 addresses)"
        }
        else -> return "must use https (http only for localhost, 127.0.0.1 and private IPv4 addresses)"
    }

    // The host was lowercased above, so a differently cased production host still matches.
    if (host in PRODUCTION_HOSTS) return "is a production host; use GartelorBackend.production"

    return null
}

/**
 * The backend's host, lowercased, with no port (`localhost:8080` → `localhost`), or null when no
 * URL is set or it can't be parsed.
 */
internal fun hostOf(backend: GartelorBackend): String? {
    val url = backend.url ?: return null
    return runCatching { java.net.URI(url).host?.lowercase() }.getOrNull()
}

/** The backend's URL normalized for equality (no trailing slash, lowercased), or null when
 *  it names no backend. Two URLs naming the same backend normalize to the same string. */
internal fun normalizedUrl(backend: GartelorBackend): String? =
    backend.url?.removeSuffix("/")?.lowercase()

/**
 * Human-readable label for the configured backend: `production` when no backend URL is set,
 * `custom <url>` when it is.
 */
internal fun environmentName(backend: GartelorBackend): String =
    normalizedUrl(backend)?.let { "custom $it" } ?: "production"
