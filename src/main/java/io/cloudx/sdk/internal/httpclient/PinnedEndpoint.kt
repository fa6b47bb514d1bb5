package io.cloudx.sdk.internal.httpclient

import okhttp3.HttpUrl

/**
 * A pinned-IP endpoint: a literal IP address plus an origin path and provider id.
 *
 * [url] is built as `https://<ip><path>` with [path] set via [HttpUrl.Builder.encodedPath].
 */
internal class PinnedEndpoint(octets: ByteArray, val path: String, val providerId: String) {
    // Defensive copy so external mutation can't change the canonical URL.
    private val octets: ByteArray = octets.copyOf()

    /** `https://<ip><path>`. */
    fun url(): HttpUrl {
        // Kotlin bytes are signed, so mask to 0..255 before printing; a byte of -64 becomes "192"
        // in the dotted address.
        val ipStr = octets.joinToString(".") { (it.toInt() and 0xFF).toString() }
        return HttpUrl.Builder()
            .scheme("https")
            .host(ipStr)
            .encodedPath(path)
            .build()
    }
}
