/*
 * Reads at most limit bytes in 8192-byte chunks, each no larger than the room left, e.g. limit
 * 10000 reads 8192 then 1808. A zero or negative limit reads nothing.
 */
package util

import java.io.ByteArrayOutputStream
import java.io.InputStream

object ToStringHelper {
    /** Reads until end of stream, but at most [limit] bytes. */
    @JvmStatic
    fun readBytes(stream: InputStream, limit: Int): ByteArray {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(8192)
        while (out.size() < limit) {
            val count = stream.read(buf, 0, minOf(buf.size, limit - out.size()))
            if (count < 0) break
            out.write(buf, 0, count)
        }
        return out.toByteArray()
    }
}
