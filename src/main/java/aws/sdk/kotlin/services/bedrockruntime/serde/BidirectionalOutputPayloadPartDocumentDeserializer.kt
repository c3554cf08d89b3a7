/*
 * Reads a BidirectionalOutputPayloadPart from a Deserializer, filling only the blob field "bytes".
 * It uses the same find-index-and-dispatch loop as the other document deserializers.
 */
package aws.sdk.kotlin.services.bedrockruntime.serde

import aws.sdk.kotlin.services.bedrockruntime.model.BidirectionalOutputPayloadPart
import aws.smithy.kotlin.runtime.serde.Deserializer
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.deserializeStruct
import aws.smithy.kotlin.runtime.serde.json.JsonSerialName

fun deserializeBidirectionalOutputPayloadPartDocument(deserializer: Deserializer): BidirectionalOutputPayloadPart {
    val builder = BidirectionalOutputPayloadPart.Builder()
    val BYTES_DESCRIPTOR = SdkFieldDescriptor(SerialKind.Blob, JsonSerialName("bytes"))
    SdkObjectDescriptor.build {
        field(BYTES_DESCRIPTOR)
    }.let { OBJ_DESCRIPTOR ->
        deserializer.deserializeStruct(OBJ_DESCRIPTOR) {
            // This loop runs until findNextFieldIndex returns null. Any key other than "bytes" is
            // skipped.
            loop@while (true) {
                when (findNextFieldIndex()) {
                    // A repeated "bytes" key replaces the earlier value.
                    BYTES_DESCRIPTOR.index -> builder.bytes = deserializeByteArray()
                    null -> break@loop
                    else -> skipValue()
                }
            }
        }
    }
    // If "bytes" never appears, the builder's bytes stays unset when it is built.
    return builder.correctErrors().build()
}
