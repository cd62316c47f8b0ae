/*
 * Holds one shared empty extension registry for protobuf-lite parsing.
 */
package protolite

import com.google.protobuf.ExtensionRegistryLite

object ProtoLiteUtils {
    val globalRegistry: ExtensionRegistryLite = ExtensionRegistryLite.getEmptyRegistry()
}
