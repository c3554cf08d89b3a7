/*
 * Builds a PayloadPart from a JSON object whose only recognized key is bytes, which is read as a
 * blob into the builder; every other key is skipped. The loop ends when findNextFieldIndex returns
 * null, and then the builder is corrected and built.
 */
package aws.sdk.kotlin.services.bedrockruntime.serde

import aws.sdk.kotlin.services.bedrockruntime.model.PayloadPart
import aws.smithy.kotlin.runtime.serde.Deserializer
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.deserializeStruct
import aws.smithy.kotlin.runtime.serde.json.JsonSerialName

public fun deserializePayloadPartDocument(deserializer: Deserializer): PayloadPart {
    val builder = PayloadPart.Builder()
    val BYTES_DESCRIPTOR = SdkFieldDescriptor(SerialKind.Blob, JsonSerialName("bytes"))
    val OBJ_DESCRIPTOR = SdkObjectDescriptor.build {
        field(BYTES_DESCRIPTOR)
    }
    deserializer.deserializeStruct(OBJ_DESCRIPTOR) {
            loop@while (true) {
                when (findNextFieldIndex()) {
                    // JSON carries blobs as base64 text, so deserializeByteArray decodes the value
                    // into raw bytes rather than keeping it as a string.
                    BYTES_DESCRIPTOR.index -> builder.bytes = deserializeByteArray()
                    null -> break@loop
                    else -> skipValue()
                }
            }
        }
    builder.correctErrors()
    return builder.build()
}
