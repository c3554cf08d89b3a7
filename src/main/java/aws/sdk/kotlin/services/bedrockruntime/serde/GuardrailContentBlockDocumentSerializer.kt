/*
 * Writes one GuardrailContentBlock union value as a JSON object holding exactly one member, "text"
 * or "image", and hands the payload to the matching block serializer. The field descriptors and
 * the object descriptor are rebuilt on every call.
 */
package aws.sdk.kotlin.services.bedrockruntime.serde

import aws.sdk.kotlin.services.bedrockruntime.model.GuardrailContentBlock
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.SerializationException
import aws.smithy.kotlin.runtime.serde.Serializer
import aws.smithy.kotlin.runtime.serde.field
import aws.smithy.kotlin.runtime.serde.json.JsonSerialName
import aws.smithy.kotlin.runtime.serde.serializeStruct

fun serializeGuardrailContentBlockDocument(serializer: Serializer, input: GuardrailContentBlock) {
    val IMAGE_DESCRIPTOR = SdkFieldDescriptor(SerialKind.Struct, JsonSerialName("image"))
    val TEXT_DESCRIPTOR = SdkFieldDescriptor(SerialKind.Struct, JsonSerialName("text"))
    // Both members are registered even though each call writes only one, so the struct descriptor
    // covers whichever variant arrives.
    val OBJ_DESCRIPTOR = SdkObjectDescriptor.build {
        field(IMAGE_DESCRIPTOR)
        field(TEXT_DESCRIPTOR)
    }

    serializer.serializeStruct(OBJ_DESCRIPTOR) {
        // The when covers every sealed variant. A Text value produces {"text": {...}}, while an
        // SdkUnknown value has nothing writable and aborts with SerializationException rather than
        // emitting an empty object.
        when (input) {
            is GuardrailContentBlock.Text -> field(TEXT_DESCRIPTOR, input.value, ::serializeGuardrailTextBlockDocument)
            is GuardrailContentBlock.Image -> field(IMAGE_DESCRIPTOR, input.value, ::serializeGuardrailImageBlockDocument)
            is GuardrailContentBlock.SdkUnknown -> throw SerializationException("Cannot serialize SdkUnknown")
        }
    }
}
