/*
 * Writes a BidirectionalInputPayloadPart as a structure whose only field is the blob "bytes".
 */
package aws.sdk.kotlin.services.bedrockruntime.serde

import aws.sdk.kotlin.services.bedrockruntime.model.BidirectionalInputPayloadPart
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.Serializer
import aws.smithy.kotlin.runtime.serde.json.JsonSerialName

fun serializeBidirectionalInputPayloadPartDocument(serializer: Serializer, input: BidirectionalInputPayloadPart) {
    val BYTES_DESCRIPTOR = SdkFieldDescriptor(SerialKind.Blob, JsonSerialName("bytes"))
    val OBJ_DESCRIPTOR = SdkObjectDescriptor.build {
        field(BYTES_DESCRIPTOR)
    }
    serializer.beginStruct(OBJ_DESCRIPTOR).apply {
        // When bytes is null the key is omitted entirely rather than written as null, so a null
        // input still produces an empty object.
        input.bytes?.let { field(BYTES_DESCRIPTOR, it) }
        endStruct()
    }
}
