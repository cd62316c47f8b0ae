/*
 * Defers serialisation: until the first read the stream still holds the message, so a consumer can
 * take the object itself; the first read turns it into bytes, and from then on reads and available
 * use that buffer.
 */
package protolite

import com.google.protobuf.MessageLite
import com.google.protobuf.Parser
import io.grpc.KnownLength
import java.io.ByteArrayInputStream
import java.io.InputStream

/** Serialises [message] only when first read; from then on [message] is null. */
class ProtoInputStream(var message: MessageLite?, val parser: Parser<*>) : InputStream(), KnownLength {
    private var partial: ByteArrayInputStream? = null

    private fun bytes(): InputStream {
        message?.let {
            partial = ByteArrayInputStream(it.toByteArray())
            message = null
        }
        // With no message from the start, reads see an empty stream and return -1.
        return partial ?: ByteArrayInputStream(ByteArray(0))
    }

    override fun read(): Int = bytes().read()

    override fun read(b: ByteArray, off: Int, len: Int): Int = bytes().read(b, off, len)

    override fun available(): Int = message?.serializedSize ?: partial?.available() ?: 0
}
