/*
 * Reads one JSON object into a single DocumentSource union variant. It builds descriptors for the
 * four member names and walks the object's fields in order. Each recognised field overwrites
 * returnValue, so when several members appear the last one decides the variant. Nested content
 * blocks and the S3 location are handed to their own document deserializers. An object that yields
 * no member at all ends in a DeserializationException.
 */
package aws.sdk.kotlin.services.bedrockruntime.serde

import aws.sdk.kotlin.services.bedrockruntime.model.DocumentContentBlock
import aws.sdk.kotlin.services.bedrockruntime.model.DocumentSource
import aws.smithy.kotlin.runtime.serde.DeserializationException
import aws.smithy.kotlin.runtime.serde.Deserializer
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.deserializeList
import aws.smithy.kotlin.runtime.serde.deserializeStruct
import aws.smithy.kotlin.runtime.serde.json.IgnoreKey
import aws.smithy.kotlin.runtime.serde.json.JsonSerialName

internal fun deserializeDocumentSourceDocument(deserializer: Deserializer): DocumentSource {
    var returnValue: DocumentSource? = null

    // Deserialize any unknown member in case it matches SDK_UNKNOWN
    val BYTES_DESCRIPTOR = SdkFieldDescriptor(SerialKind.Blob, JsonSerialName("bytes"))
    val CONTENT_DESCRIPTOR = SdkFieldDescriptor(SerialKind.List, JsonSerialName("content"))
    val S3LOCATION_DESCRIPTOR = SdkFieldDescriptor(SerialKind.Struct, JsonSerialName("s3Location"))
    val TEXT_DESCRIPTOR = SdkFieldDescriptor(SerialKind.String, JsonSerialName("text"))
    val OBJ_DESCRIPTOR = SdkObjectDescriptor.build {
        // A "__type" key is ignored here rather than being reported as an unknown field, so it
        // cannot turn the result into SdkUnknown.
        trait(IgnoreKey("__type"))
        
        field(BYTES_DESCRIPTOR)
        field(CONTENT_DESCRIPTOR)
        field(S3LOCATION_DESCRIPTOR)
        field(TEXT_DESCRIPTOR)
    }

    deserializer.deserializeStruct(OBJ_DESCRIPTOR) {
        while (true) {
            when (findNextFieldIndex()) {
                BYTES_DESCRIPTOR.index -> {
                    returnValue = DocumentSource.Bytes(deserializeByteArray())
                }
                CONTENT_DESCRIPTOR.index -> {
                    returnValue = DocumentSource.Content(deserializer.deserializeList(CONTENT_DESCRIPTOR) {
                        val col0 = mutableListOf<DocumentContentBlock>()
                        while (hasNextElement()) {
                            // Null list entries are consumed and dropped, so [a, null, b] produces
                            // a two-element list.
                            val el0 = if (nextHasValue()) { deserializeDocumentContentBlockDocument(deserializer) } else { deserializeNull(); continue }
                            col0.add(el0)
                        }
                        col0
                    })
                }
                S3LOCATION_DESCRIPTOR.index -> {
                    returnValue = DocumentSource.S3Location(deserializeS3LocationDocument(deserializer))
                }
                TEXT_DESCRIPTOR.index -> {
                    returnValue = DocumentSource.Text(deserializeString())
                }
                null -> break // no more fields
                else -> {
                    // An unrecognised key marks the result SdkUnknown, but a known member that
                    // follows still replaces it. skipValue consumes the value so the reader stays
                    // positioned at the next key.
                    returnValue = DocumentSource.SdkUnknown
                    skipValue()
                }
            }
        }
    }

    // An empty object such as {} never assigns returnValue, so this throws instead of returning
    // null.
    return returnValue ?: throw DeserializationException("Deserialized union value unexpectedly null: DocumentSource")
}
