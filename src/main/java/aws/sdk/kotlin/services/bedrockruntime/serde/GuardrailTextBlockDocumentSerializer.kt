/*
 * Writes a GuardrailTextBlock as a JSON object. The "text" member is always written. The
 * "qualifiers" array is written only when that list is non-null, with each entry written as its
 * string value. The field descriptors are rebuilt on every call.
 */
package aws.sdk.kotlin.services.bedrockruntime.serde

import aws.sdk.kotlin.services.bedrockruntime.model.GuardrailTextBlock
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.Serializer
import aws.smithy.kotlin.runtime.serde.serializeStruct

fun serializeGuardrailTextBlockDocument(serializer: Serializer, input: GuardrailTextBlock) {
    val TEXT_DESCRIPTOR = SdkFieldDescriptor(SerialKind.String, aws.smithy.kotlin.runtime.serde.json.JsonSerialName("text"))
    val QUALIFIERS_DESCRIPTOR = SdkFieldDescriptor(SerialKind.List, aws.smithy.kotlin.runtime.serde.json.JsonSerialName("qualifiers"))

    val OBJ_DESCRIPTOR = aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor.build {
        field(QUALIFIERS_DESCRIPTOR)
        field(TEXT_DESCRIPTOR)
    }

    serializer.serializeStruct(OBJ_DESCRIPTOR) {
        field(TEXT_DESCRIPTOR, input.text)
        // A null list leaves out the key entirely. An empty list still writes an empty array,
        // because listField runs with a loop that does nothing.
        if (input.qualifiers != null) {
            listField(QUALIFIERS_DESCRIPTOR) {
                for (el0 in input.qualifiers) {
                    serializeString(el0.value)
                }
            }
        }
    }
}
