/*
 * Downloads an icon over HTTP and decodes it into a bitmap no larger than MAX_ICON_EDGE on either
 * side. load opens the connection and reads the body through readBounded, which caps it at
 * MAX_DOWNLOAD_BYTES. It then hands the bytes to decode, which calls sampleSize to pick a
 * downsampling factor before pixels are allocated. Both the read loop and decode check for thread
 * interruption, so a caller can cancel a load by interrupting its thread.
 */
package io.cloudx.adapter.mintegral

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

internal object NativeIconLoader {
    const val MAX_DOWNLOAD_BYTES = 5 * 1024 * 1024
    const val MAX_ICON_EDGE = 512

    @Throws(IOException::class)
    internal fun load(url: URL, timeoutMillis: Int): Bitmap? {
        // The connection is disconnected in finally, whether decode returns a bitmap or null or an
        // IOException goes up to the caller.
        val connection = url.openConnection() as HttpURLConnection
        return try {
            // timeoutMillis applies separately to connecting and to each blocking read, not to the
            // whole download.
            connection.connectTimeout = timeoutMillis
            connection.readTimeout = timeoutMillis
            val bytes = connection.inputStream.use { stream ->
                readBounded(stream)
            }
            decode(bytes)
        } finally {
            connection.disconnect()
        }
    }

    @Throws(IOException::class)
    internal fun readBounded(input: InputStream): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(8 * 1024)
        // The loop ends at end of stream, on passing the cap, or when the thread is interrupted
        // between reads.
        while (!Thread.currentThread().isInterrupted) {
            // Each read asks for at most one byte beyond the total cap. With 5,242,880 bytes
            // already stored the request length is 1, and any byte read then fails the next check.
            // So exactly MAX_DOWNLOAD_BYTES is accepted and one more byte is rejected.
            val read = input.read(buffer, 0, minOf(buffer.size, MAX_DOWNLOAD_BYTES + 1 - output.size()))
            if (read == -1) return output.toByteArray()
            if (read > MAX_DOWNLOAD_BYTES - output.size()) {
                throw IOException("Icon download exceeds 5 MiB")
            }
            output.write(buffer, 0, read)
        }
        throw IOException("Icon load interrupted")
    }

    /** Smallest power-of-two factor that brings the long edge to at most MAX_ICON_EDGE; null for invalid sizes. */
    internal fun sampleSize(width: Int, height: Int): Int? {
        if (width <= 0 || height <= 0) return null
        val longEdge = maxOf(width, height).toLong()
        var factor = 1
        // Tests the rounded-up quotient of longEdge and factor in Long arithmetic. For a 1500 by
        // 800 image the factor goes 1, 2, 4: 1500 and 750 exceed 512, while 375 does not, so the
        // result is 4.
        while ((longEdge + factor - 1L) / factor > MAX_ICON_EDGE.toLong()) {
            factor *= 2
        }
        return factor
    }

    /** Decodes at the sampled size without a full-size bitmap; null if the result still exceeds MAX_ICON_EDGE. */
    internal fun decode(bytes: ByteArray): Bitmap? {
        val boundsOptions = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // With inJustDecodeBounds set, only the dimensions are filled in. Bytes the decoder cannot
        // read leave them at -1, which sampleSize turns into null.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, boundsOptions)
        val factor = sampleSize(boundsOptions.outWidth, boundsOptions.outHeight) ?: return null
        if (Thread.currentThread().isInterrupted) return null
        val options = BitmapFactory.Options().apply {
            inSampleSize = factor
            // inScaled false stops density scaling from enlarging the result past the sampled
            // size.
            inScaled = false
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options) ?: return null
        // The decoded size is checked again rather than assumed from the factor. An oversized
        // bitmap is recycled to free its pixels before null is returned.
        return if (bitmap.width <= MAX_ICON_EDGE && bitmap.height <= MAX_ICON_EDGE) {
            bitmap
        } else {
            bitmap.recycle()
            null
        }
    }
}
