/*
 * Writes a GuardrailImageBlock as a JSON object with the members "format" and "source". The nested
 * source is handed to serializeGuardrailImageSourceDocument.
 */
package aws.sdk.kotlin.services.bedrockruntime.serde

import aws.sdk.kotlin.services.bedrockruntime.model.GuardrailImageBlock
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.Serializer
import aws.smithy.kotlin.runtime.serde.field
import aws.smithy.kotlin.runtime.serde.json.JsonSerialName
import aws.smithy.kotlin.runtime.serde.serializeStruct

internal fun serializeGuardrailImageBlockDocument(serializer: Serializer, input: GuardrailImageBlock) {
    val formatDescriptor = SdkFieldDescriptor(SerialKind.Enum, JsonSerialName("format"))
    val sourceDescriptor = SdkFieldDescriptor(SerialKind.Struct, JsonSerialName("source"))
    val objectDescriptor = SdkObjectDescriptor.build {
        field(formatDescriptor)
        field(sourceDescriptor)
    }
    serializer.serializeStruct(objectDescriptor) {
        field(formatDescriptor, input.format.value)
        // Format is always emitted as its enum value string, but source is written only when it is
        // non-null. A block with a null source therefore yields an object that holds just
        // "format".
        input.source?.let { field(sourceDescriptor, it, ::serializeGuardrailImageSourceDocument) }
    }
}
