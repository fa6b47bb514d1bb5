/*
 * Reads an ad id record from the stream that the request's logger callback returns for the given
 * context, parsing it with AdIdRecordParser.
 */
package co.gartelor.internal

import android.content.Context
import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.InputStream

internal class ReadStreamLambda(
    private val request: AttributionSdkClasses,
    private val context: Context,
) {
    suspend operator fun invoke(): String? {
        // A result that is not an InputStream fails this cast outside the try, so that error
        // reaches the caller.
        val inputStream = request.logger.invoke(context) as java.io.InputStream
        val bufferedStream = (inputStream as? BufferedInputStream)
            ?: BufferedInputStream(inputStream, 8192)

        // use closes the stream whether parsing succeeds or fails; any parse exception becomes
        // null.
        return bufferedStream.use { stream ->
            try {
                AdIdRecordParser.readAdId(DataInputStream(stream), request.activityStateClassName)
            } catch (_: Exception) {
                null
            }
        }
    }
}
