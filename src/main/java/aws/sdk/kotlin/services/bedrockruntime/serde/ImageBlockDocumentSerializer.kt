/*
 * Writes an ImageBlock as a JSON object with the same keys and kinds that
 * deserializeImageBlockDocument reads. The nested source is written by
 * serializeImageSourceDocument.
 */
package aws.sdk.kotlin.services.bedrockruntime.serde

import aws.sdk.kotlin.services.bedrockruntime.model.ImageBlock
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.Serializer
import aws.smithy.kotlin.runtime.serde.field
import aws.smithy.kotlin.runtime.serde.json.JsonSerialName
import aws.smithy.kotlin.runtime.serde.serializeStruct

internal fun serializeImageBlockDocument(serializer: Serializer, input: ImageBlock) {
    val formatDescriptor = SdkFieldDescriptor(SerialKind.Enum, JsonSerialName("format"))
    val sourceDescriptor = SdkFieldDescriptor(SerialKind.Struct, JsonSerialName("source"))
    val objDescriptor = SdkObjectDescriptor.build {
    field(formatDescriptor)
    field(sourceDescriptor)
}
    serializer.serializeStruct(objDescriptor) {
        // format is always written as its string value. source is written only when it is
        // non-null, so a missing source gives an object holding format alone.
        field(formatDescriptor, input.format.value)
        input.source?.let { field(sourceDescriptor, it, ::serializeImageSourceDocument) }
    }
}
