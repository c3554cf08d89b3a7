/*
 * Writes an ImageSource union as a JSON object with exactly one key: bytes for the Bytes variant,
 * or s3Location for the S3Location variant. The S3Location value is written by
 * serializeS3LocationDocument.
 */
package aws.sdk.kotlin.services.bedrockruntime.serde

import aws.sdk.kotlin.services.bedrockruntime.model.ImageSource
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.SerializationException
import aws.smithy.kotlin.runtime.serde.Serializer
import aws.smithy.kotlin.runtime.serde.field
import aws.smithy.kotlin.runtime.serde.json.JsonSerialName
import aws.smithy.kotlin.runtime.serde.serializeStruct

internal fun serializeImageSourceDocument(serializer: Serializer, input: ImageSource) {
    val bytesDescriptor = SdkFieldDescriptor(SerialKind.Blob, JsonSerialName("bytes"))
    val s3LocationDescriptor = SdkFieldDescriptor(SerialKind.Struct, JsonSerialName("s3Location"))
    val objDescriptor = SdkObjectDescriptor.build {
    field(bytesDescriptor)
    field(s3LocationDescriptor)
}
    serializer.serializeStruct(objDescriptor) {
        // The when covers every variant. SdkUnknown carries no data to write, so a value read from
        // an unrecognised key cannot be sent back and throws instead.
        when (input) {
            is ImageSource.Bytes -> field(bytesDescriptor, input.value)
            is ImageSource.S3Location -> field(s3LocationDescriptor, input.value, ::serializeS3LocationDocument)
            is ImageSource.SdkUnknown -> throw SerializationException("Cannot serialize SdkUnknown")
        }
    }
}
