/*
 * Reads a JSON object that holds one ImageSource union member and picks the Bytes or S3Location
 * variant by its key. The nested location object is read by deserializeS3LocationDocument.
 */
package aws.sdk.kotlin.services.bedrockruntime.serde

import aws.sdk.kotlin.services.bedrockruntime.model.ImageSource
import aws.smithy.kotlin.runtime.serde.DeserializationException
import aws.smithy.kotlin.runtime.serde.Deserializer
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.deserializeStruct
import aws.smithy.kotlin.runtime.serde.json.IgnoreKey
import aws.smithy.kotlin.runtime.serde.json.JsonSerialName

internal fun deserializeImageSourceDocument(deserializer: Deserializer): ImageSource {
    // Stays null until a key is read, and each key overwrites it, so the last key wins. For
    // example, bytes followed by s3Location yields S3Location.
    var variant: ImageSource? = null
    val bytesDescriptor = SdkFieldDescriptor(SerialKind.Blob, JsonSerialName("bytes"))
    val s3LocationDescriptor = SdkFieldDescriptor(SerialKind.Struct, JsonSerialName("s3Location"))
    val objDescriptor = SdkObjectDescriptor.build {
    // `__type` keys are ignored instead of being read as an unknown variant
trait(IgnoreKey("__type"))
    field(bytesDescriptor)
    field(s3LocationDescriptor)
}
    deserializer.deserializeStruct(objDescriptor) {
        loop@while (true) {
            when (findNextFieldIndex()) {
                bytesDescriptor.index -> variant = ImageSource.Bytes(deserializeByteArray())
                s3LocationDescriptor.index -> variant = ImageSource.S3Location(deserializeS3LocationDocument(deserializer))
                null -> break@loop
                else -> {
                    // An unrecognised key records SdkUnknown and its value is thrown away, but a
                    // later known key still replaces it.
                    variant = ImageSource.SdkUnknown
                    skipValue()
                }
            }
        }
    }

    // An empty object leaves variant null, which is reported as an error instead of returning a
    // value.
    return variant ?: throw DeserializationException("Deserialized union value unexpectedly null: ImageSource")
}
