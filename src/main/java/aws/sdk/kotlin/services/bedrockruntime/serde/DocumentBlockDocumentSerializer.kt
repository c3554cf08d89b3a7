/*
 * Writes a DocumentBlock as a JSON object using the same five key names the matching deserializer
 * reads. The keys are written in the order format, name, source, context, citations, which differs
 * from the descriptor order. This does no harm because readers dispatch on key names, not on
 * position.
 */
package aws.sdk.kotlin.services.bedrockruntime.serde

import aws.sdk.kotlin.services.bedrockruntime.model.DocumentBlock
import aws.sdk.kotlin.services.bedrockruntime.model.DocumentFormat
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.Serializer
import aws.smithy.kotlin.runtime.serde.field
import aws.smithy.kotlin.runtime.serde.json.JsonSerialName
import aws.smithy.kotlin.runtime.serde.serializeStruct

internal fun serializeDocumentBlockDocument(
    serializer: Serializer,
    input: DocumentBlock,
) {
    val CITATIONS_DESCRIPTOR = SdkFieldDescriptor(SerialKind.Struct, JsonSerialName("citations"))
    val CONTEXT_DESCRIPTOR = SdkFieldDescriptor(SerialKind.String, JsonSerialName("context"))
    val FORMAT_DESCRIPTOR = SdkFieldDescriptor(SerialKind.Enum, JsonSerialName("format"))
    val NAME_DESCRIPTOR = SdkFieldDescriptor(SerialKind.String, JsonSerialName("name"))
    val SOURCE_DESCRIPTOR = SdkFieldDescriptor(SerialKind.Struct, JsonSerialName("source"))
    val OBJ_DESCRIPTOR_0 = SdkObjectDescriptor.build {
        field(CITATIONS_DESCRIPTOR)
        field(CONTEXT_DESCRIPTOR)
        field(FORMAT_DESCRIPTOR)
        field(NAME_DESCRIPTOR)
        field(SOURCE_DESCRIPTOR)
    }

    serializer.serializeStruct(OBJ_DESCRIPTOR_0) {
        // "txt" is the default format and is not written out
        if (input.format != DocumentFormat.fromValue("txt")) {
            field(FORMAT_DESCRIPTOR, input.format.value)
        }
        // The name member is written on every call, with no null check, unlike the optional
        // members below it.
        field(NAME_DESCRIPTOR, input.name)
        // The ?.also call writes a key only when the member is non-null, so absent members produce
        // no key at all. Nested values go to their own serializer functions, which write into this
        // same struct.
        input.source?.also { field(SOURCE_DESCRIPTOR, it, ::serializeDocumentSourceDocument) }
        input.context?.also { field(CONTEXT_DESCRIPTOR, it) }
        input.citations?.also { field(CITATIONS_DESCRIPTOR, it, ::serializeCitationsConfigDocument) }
    }
}
