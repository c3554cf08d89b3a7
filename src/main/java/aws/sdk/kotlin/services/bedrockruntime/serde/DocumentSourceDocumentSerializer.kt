/*
 * Writes a DocumentSource as a JSON object that holds exactly one member, chosen by the runtime
 * variant. It uses the same member names that the matching deserializer reads. Blob and string
 * values go through plain field writes. Content blocks and the S3 location delegate to their own
 * document serializers. SdkUnknown has no defined member and is rejected.
 */
package aws.sdk.kotlin.services.bedrockruntime.serde

import aws.sdk.kotlin.services.bedrockruntime.model.DocumentSource
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.SerializationException
import aws.smithy.kotlin.runtime.serde.Serializer
import aws.smithy.kotlin.runtime.serde.asSdkSerializable
import aws.smithy.kotlin.runtime.serde.field
import aws.smithy.kotlin.runtime.serde.json.JsonSerialName
import aws.smithy.kotlin.runtime.serde.serializeStruct

internal fun serializeDocumentSourceDocument(serializer: Serializer, input: DocumentSource) {
    val BYTES_DESCRIPTOR = SdkFieldDescriptor(SerialKind.Blob, JsonSerialName("bytes"))
    val CONTENT_DESCRIPTOR = SdkFieldDescriptor(SerialKind.List, JsonSerialName("content"))
    val S3LOCATION_DESCRIPTOR = SdkFieldDescriptor(SerialKind.Struct, JsonSerialName("s3Location"))
    val TEXT_DESCRIPTOR = SdkFieldDescriptor(SerialKind.String, JsonSerialName("text"))
    // No IgnoreKey trait is set because this descriptor is only used for writing.
    val OBJ_DESCRIPTOR = SdkObjectDescriptor.build {
        
        field(BYTES_DESCRIPTOR)
        field(CONTENT_DESCRIPTOR)
        field(S3LOCATION_DESCRIPTOR)
        field(TEXT_DESCRIPTOR)
    }

    serializer.serializeStruct(OBJ_DESCRIPTOR) {
        when (input) {
            is DocumentSource.Bytes -> field(BYTES_DESCRIPTOR, input.value)
            is DocumentSource.Content -> listField(CONTENT_DESCRIPTOR) {
                for (el0 in input.value) {
                    // Each block is wrapped as an SdkSerializable so that the list writer calls
                    // serializeDocumentContentBlockDocument for every element in order.
                    serializeSdkSerializable(asSdkSerializable(el0, ::serializeDocumentContentBlockDocument))
                }
            }
            is DocumentSource.S3Location -> field(S3LOCATION_DESCRIPTOR, input.value, ::serializeS3LocationDocument)
            is DocumentSource.Text -> field(TEXT_DESCRIPTOR, input.value)
            // SdkUnknown carries no member name or value to write, so this throws rather than
            // emitting an empty object.
            DocumentSource.SdkUnknown -> throw SerializationException("Cannot serialize SdkUnknown")
        }
    }
}
