/*
 * Pairs a message type's default instance with that type's parser, cast from the instance, an
 * optional recursion limit, and a per-thread buffer slot.
 */
package protolite

import com.google.protobuf.MessageLite
import com.google.protobuf.Parser
import java.lang.ref.Reference

/** Parses messages of [defaultInstance]'s type; a negative [recursionLimit] keeps the parser's own. */
class MessageMarshaller<T : MessageLite>(val defaultInstance: T, val recursionLimit: Int = -1) {
    @Suppress("UNCHECKED_CAST")
    val parser: Parser<T> = defaultInstance.parserForType as Parser<T>

    companion object {
        /** Each thread's reusable read buffer. */
        val bufs = ThreadLocal<Reference<ByteArray>>()
    }
}
