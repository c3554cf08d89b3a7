/*
 * Writes a CitationsContentBlock as a JSON object with content and citations arrays, handing each
 * element to its own document serializer through asSdkSerializable.
 */
@file:JvmName("CitationsContentBlockDocumentSerializerKt")

package aws.sdk.kotlin.services.bedrockruntime.serde

import aws.sdk.kotlin.services.bedrockruntime.model.CitationsContentBlock
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.Serializer
import aws.smithy.kotlin.runtime.serde.asSdkSerializable
import aws.smithy.kotlin.runtime.serde.json.JsonSerialName
import aws.smithy.kotlin.runtime.serde.serializeStruct

@kotlin.Suppress("UNUSED_EXPRESSION", "UNUSED_VARIABLE")
internal fun serializeCitationsContentBlockDocument(serializer: Serializer, input: CitationsContentBlock) {
    val CITATIONS_DESCRIPTOR = SdkFieldDescriptor(SerialKind.List, JsonSerialName("citations"))
    val CONTENT_DESCRIPTOR = SdkFieldDescriptor(SerialKind.List, JsonSerialName("content"))
    val OBJ_DESCRIPTOR = SdkObjectDescriptor.build {
        field(CITATIONS_DESCRIPTOR)
        field(CONTENT_DESCRIPTOR)
    }
    serializer.serializeStruct(OBJ_DESCRIPTOR) {
        // A null list writes no key at all, while an empty list writes an empty array. Content is
        // written before citations, and deserializeCitationsContentBlockDocument accepts the keys
        // in either order.
        input.content?.let{ col0 -> 
            listField(CONTENT_DESCRIPTOR){
                for (el0 in col0) {
                    // Each element is wrapped so that serializeCitationGeneratedContentDocument
                    // writes the nested struct inside the open array.
                    serializeSdkSerializable(asSdkSerializable(el0, ::serializeCitationGeneratedContentDocument))
                }
            }
        }
        input.citations?.let{ col0 -> 
            listField(CITATIONS_DESCRIPTOR){
                for (el0 in col0) {
                    serializeSdkSerializable(asSdkSerializable(el0, ::serializeCitationDocument))
                }
            }
        }
    }
}
