/*
 * Downloads an ad icon over HTTP and decodes it into a bitmap no larger than 512 pixels on either
 * edge. load reads the response body through readBounded, which caps it at 5 MiB. decode then
 * measures the image, picks a power-of-two sample size and decodes a scaled-down copy. Network,
 * interruption and size errors surface as IOException, while images that cannot be measured or
 * still come out too large give null.
 */
package io.cloudx.adapter.inmobi

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

import kotlin.io.use

object NativeIconLoader {
    const val MAX_DOWNLOAD_BYTES = 5 * 1024 * 1024
    const val MAX_ICON_EDGE = 512

    internal fun load(url: URL, timeoutMillis: Int): Bitmap? {
        val connection = url.openConnection() as HttpURLConnection
        return try {
            connection.connectTimeout = timeoutMillis
            connection.readTimeout = timeoutMillis
            // use closes the stream, and finally disconnects even when reading or decoding throws.
            decode(connection.inputStream.use(::readBounded))
        } finally {
            connection.disconnect()
        }
    }

    internal fun readBounded(input: InputStream): ByteArray {
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        while (!Thread.currentThread().isInterrupted) {
            // Reads at most one byte past the limit so an oversized download is detected.
            val read = input.read(buffer, 0, minOf(buffer.size, MAX_DOWNLOAD_BYTES + 1 - out.size()))
            if (read == -1) return out.toByteArray()
            // Any read that would pass the limit throws. Once exactly 5 MiB is buffered, the next
            // read is capped at one byte, so a single extra byte fails the download.
            if (read > MAX_DOWNLOAD_BYTES - out.size()) throw IOException("Icon download exceeds 5 MiB")
            out.write(buffer, 0, read)
        }
        throw IOException("Icon load interrupted")
    }

    internal fun sampleSize(width: Int, height: Int): Int? {
        if (width <= 0 || height <= 0) return null
        val longestEdge = maxOf(width, height).toLong()
        var sampleSize = 1
        // Ceiling division doubles the sample size until the longest edge fits. For a 2000×1000
        // image, 2000/1=2000 and ceil(2000/2)=1000 both exceed 512, while ceil(2000/4)=500 fits,
        // giving 4.
        while ((longestEdge + sampleSize - 1) / sampleSize > MAX_ICON_EDGE) {
            sampleSize *= 2
        }
        return sampleSize
    }

    internal fun decode(bytes: ByteArray): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        val sampleSize = sampleSize(bounds.outWidth, bounds.outHeight) ?: return null
        if (Thread.currentThread().isInterrupted) return null
        val options = BitmapFactory.Options().apply {
            inSampleSize = sampleSize
            inScaled = false
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options) ?: return null
        if (bitmap.width <= MAX_ICON_EDGE && bitmap.height <= MAX_ICON_EDGE) return bitmap
        bitmap.recycle()
        return null
    }
}
