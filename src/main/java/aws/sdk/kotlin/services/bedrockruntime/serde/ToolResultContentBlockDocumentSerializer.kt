/*
 * Writes one tool-result content block as a JSON object that carries exactly one member, picked by
 * which variant the block is. The descriptors are rebuilt on every call, and the object descriptor
 * lists all five possible members even though only one is ever written. JSON and text values are
 * written directly. Image, document and video values are handed to their own serializers inside
 * the field lambda, so their members nest under the chosen key.
 */
package aws.sdk.kotlin.services.bedrockruntime.serde

import aws.sdk.kotlin.services.bedrockruntime.model.ToolResultContentBlock
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.SerializationException
import aws.smithy.kotlin.runtime.serde.Serializer
import aws.smithy.kotlin.runtime.serde.field
import aws.smithy.kotlin.runtime.serde.json.JsonSerialName
import aws.smithy.kotlin.runtime.serde.serializeStruct

fun serializeToolResultContentBlockDocument(serializer: Serializer, input: ToolResultContentBlock) {
    val DOCUMENT_DESCRIPTOR = SdkFieldDescriptor(SerialKind.Struct, JsonSerialName("document"))
    val IMAGE_DESCRIPTOR = SdkFieldDescriptor(SerialKind.Struct, JsonSerialName("image"))
    // The json member is Document kind, so the block's value is written as an arbitrary JSON value
    // and not quoted as a string.
    val JSON_DESCRIPTOR = SdkFieldDescriptor(SerialKind.Document, JsonSerialName("json"))
    val TEXT_DESCRIPTOR = SdkFieldDescriptor(SerialKind.String, JsonSerialName("text"))
    val VIDEO_DESCRIPTOR = SdkFieldDescriptor(SerialKind.Struct, JsonSerialName("video"))
    val OBJ_DESCRIPTOR = SdkObjectDescriptor.build {
        field(DOCUMENT_DESCRIPTOR)
        field(IMAGE_DESCRIPTOR)
        field(JSON_DESCRIPTOR)
        field(TEXT_DESCRIPTOR)
        field(VIDEO_DESCRIPTOR)
    }
    serializer.serializeStruct(OBJ_DESCRIPTOR) {
        // The when covers every variant. SdkUnknown has no member to map to, so it throws
        // SerializationException instead of writing anything.
        when(input) {
            is ToolResultContentBlock.Json -> field(JSON_DESCRIPTOR, input.value)
            is ToolResultContentBlock.Text -> field(TEXT_DESCRIPTOR, input.value)
            is ToolResultContentBlock.Image -> field(IMAGE_DESCRIPTOR, input.value) { s, it ->
                // Here s is the nested serializer, so the image's own members are written
                // inside the "image" object.
                serializeImageBlockDocument(s, it)
            }
            is ToolResultContentBlock.Document -> field(DOCUMENT_DESCRIPTOR, input.value) { s, it ->
                serializeDocumentBlockDocument(s, it)
            }
            is ToolResultContentBlock.Video -> field(VIDEO_DESCRIPTOR, input.value) { s, it ->
                serializeVideoBlockDocument(s, it)
            }
            is ToolResultContentBlock.SdkUnknown -> throw SerializationException("Cannot serialize SdkUnknown")
        }
    }
}
