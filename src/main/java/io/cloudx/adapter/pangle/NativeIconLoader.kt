/*
 * Fetches an icon over HTTP and turns it into a Bitmap while capping memory use. load applies one
 * timeout to both connecting and reading, reads the body through readBounded, and passes the bytes
 * to decode. decode measures the image, derives a power-of-two sample size through sampleSize and
 * then decodes at reduced size. Oversized or interrupted input ends in an IOException or null
 * rather than a large bitmap, and the connection is disconnected on every path.
 */
package io.cloudx.adapter.pangle

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Downloads and decodes native ad icons, bounding both download size and pixel allocation.
 */
internal object NativeIconLoader {
    const val MAX_DOWNLOAD_BYTES = 5 * 1024 * 1024
    const val MAX_ICON_EDGE = 512

    internal fun load(url: URL, timeoutMillis: Int): Bitmap? {
        val connection = url.openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = timeoutMillis
            connection.readTimeout = timeoutMillis
            val bytes = connection.inputStream.use { input ->
                readBounded(input)
            }
            return decode(bytes)
        } finally {
            connection.disconnect()
        }
    }

    internal fun readBounded(input: InputStream): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        // Checking for interruption between reads lets a cancelled loader thread stop before the
        // stream ends.
        while (!Thread.currentThread().isInterrupted) {
            // Requesting at most MAX_DOWNLOAD_BYTES + 1 - size bytes lets a single byte past the
            // cap arrive, so an oversized body is detected instead of silently truncated.
            val read = input.read(buffer, 0, minOf(buffer.size, MAX_DOWNLOAD_BYTES + 1 - output.size()))
            if (read == -1) return output.toByteArray()
            if (read > MAX_DOWNLOAD_BYTES - output.size()) throw IOException("Icon download exceeds 5 MiB")
            output.write(buffer, 0, read)
        }
        throw IOException("Icon load interrupted")
    }

    /**
     * Picks the smallest power-of-two sample size that brings the longest edge down to at most
     * MAX_ICON_EDGE, using ceil division. Returns null for non-positive dimensions, as reported
     * when the bounds could not be decoded.
     */
    internal fun sampleSize(width: Int, height: Int): Int? {
        if (width <= 0 || height <= 0) return null
        val longestEdge = maxOf(width, height).toLong()
        var sampleSize = 1
        // Ceil division on the edge: 1000 pixels stops at 2 because 500 ≤ 512, while 1025 needs 4
        // because ceil(1025 / 2) = 513.
        while ((longestEdge + sampleSize - 1) / sampleSize > MAX_ICON_EDGE) {
            sampleSize *= 2
        }
        return sampleSize
    }

    internal fun decode(bytes: ByteArray): Bitmap? {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
        // The bounds-only pass allocates no pixels, and bytes that cannot be decoded leave
        // non-positive dimensions, so null is returned.
        val sampleSize = sampleSize(options.outWidth, options.outHeight) ?: return null
        if (Thread.currentThread().isInterrupted) return null
        val bitmap = BitmapFactory.decodeByteArray(
            bytes,
            0,
            bytes.size,
            BitmapFactory.Options().apply {
                inSampleSize = sampleSize
                inScaled = false
                inPreferredConfig = Bitmap.Config.ARGB_8888
            },
        ) ?: return null
        // The decoded size is checked again, and a bitmap that is still too large is recycled
        // before null is returned.
        if (bitmap.width <= MAX_ICON_EDGE && bitmap.height <= MAX_ICON_EDGE) return bitmap
        bitmap.recycle()
        return null
    }
}
