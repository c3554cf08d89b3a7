/*
 * Reads a DocumentBlock from a JSON object, dispatching each key by descriptor index. The context
 * and name values are plain strings, format is a string mapped to DocumentFormat, and citations
 * and source are nested objects read by their own deserializers from the same Deserializer. Keys
 * outside these five are skipped. A key missing from the payload leaves its builder member
 * untouched until correctErrors and build run.
 */
package aws.sdk.kotlin.services.bedrockruntime.serde

import aws.sdk.kotlin.services.bedrockruntime.model.DocumentBlock
import aws.sdk.kotlin.services.bedrockruntime.model.DocumentFormat
import aws.smithy.kotlin.runtime.serde.Deserializer
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.deserializeStruct
import aws.smithy.kotlin.runtime.serde.json.JsonSerialName

internal fun deserializeDocumentBlockDocument(deserializer: Deserializer): DocumentBlock {
    val builder = DocumentBlock.Builder()
    // A key reaches its branch below only if its descriptor is also registered in
    // OBJ_DESCRIPTOR_0.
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
    deserializer.deserializeStruct(OBJ_DESCRIPTOR_0) {
        loop@while (true) {
            when (findNextFieldIndex()) {
                CITATIONS_DESCRIPTOR.index -> builder.citations = deserializeCitationsConfigDocument(deserializer)
                CONTEXT_DESCRIPTOR.index -> builder.context = deserializeString()
                // Although its descriptor is Enum, the format value is read as text. For example,
                // "txt" is read as a string and then converted by DocumentFormat.fromValue.
                FORMAT_DESCRIPTOR.index -> builder.format = deserializeString().let { DocumentFormat.fromValue(it) }
                NAME_DESCRIPTOR.index -> builder.name = deserializeString()
                SOURCE_DESCRIPTOR.index -> builder.source = deserializeDocumentSourceDocument(deserializer)
                null -> break@loop
                else -> skipValue()
            }
        }
    }
    builder.correctErrors()
    return builder.build()
}
