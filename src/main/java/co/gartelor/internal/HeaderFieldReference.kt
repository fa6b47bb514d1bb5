package co.gartelor.internal

import java.net.HttpURLConnection

/**
 * Reads a response header field from [connection].
 */
internal class HeaderFieldReference(private val connection: HttpURLConnection) : Function1<String, String?> {
    /**
     * Returns null when the response has no field with this name.
     */
    override fun invoke(name: String): String? = connection.getHeaderField(name)
}
