/*
 * Writes a PromptVariableValues union as a JSON object holding exactly one member. The Text
 * variant becomes a text key with its string value. The SdkUnknown variant cannot be written and
 * stops serialization with a SerializationException.
 */
package aws.sdk.kotlin.services.bedrockruntime.serde

import aws.sdk.kotlin.services.bedrockruntime.model.PromptVariableValues
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.SerializationException
import aws.smithy.kotlin.runtime.serde.Serializer
import aws.smithy.kotlin.runtime.serde.json.JsonSerialName
import aws.smithy.kotlin.runtime.serde.serializeStruct

public fun serializePromptVariableValuesDocument(serializer: Serializer, input: PromptVariableValues) {
    val TEXT_DESCRIPTOR = SdkFieldDescriptor(SerialKind.String, JsonSerialName("text"))
    val OBJ_DESCRIPTOR = SdkObjectDescriptor.build {
        field(TEXT_DESCRIPTOR)
    }
    serializer.serializeStruct(OBJ_DESCRIPTOR) {
        // The union is matched by type, so any new variant needs its own branch here before it can
        // be written.
        when (input) {
            is PromptVariableValues.Text -> field(TEXT_DESCRIPTOR, input.value)
            is PromptVariableValues.SdkUnknown -> throw SerializationException("Cannot serialize SdkUnknown")
        }
    }
}
