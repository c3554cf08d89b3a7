/*
 * Reads a JSON object into GuardrailTopic. "name" is copied as a string and "detected" as a
 * boolean. "type" and "action" are read as strings and turned into their enum types through
 * fromValue. Keys are matched by descriptor index, so their order in the input does not matter,
 * and unknown keys are skipped.
 */
package aws.sdk.kotlin.services.bedrockruntime.serde

import aws.sdk.kotlin.services.bedrockruntime.model.GuardrailTopic
import aws.sdk.kotlin.services.bedrockruntime.model.GuardrailTopicPolicyAction
import aws.sdk.kotlin.services.bedrockruntime.model.GuardrailTopicType
import aws.smithy.kotlin.runtime.serde.Deserializer
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.deserializeStruct

fun deserializeGuardrailTopicDocument(deserializer: Deserializer): GuardrailTopic {
    val builder = GuardrailTopic.Builder()
    val NAME_DESCRIPTOR = SdkFieldDescriptor(SerialKind.String, aws.smithy.kotlin.runtime.serde.json.JsonSerialName("name"))
    val TYPE_DESCRIPTOR = SdkFieldDescriptor(SerialKind.Enum, aws.smithy.kotlin.runtime.serde.json.JsonSerialName("type"))
    val ACTION_DESCRIPTOR = SdkFieldDescriptor(SerialKind.Enum, aws.smithy.kotlin.runtime.serde.json.JsonSerialName("action"))
    val DETECTED_DESCRIPTOR = SdkFieldDescriptor(SerialKind.Boolean, aws.smithy.kotlin.runtime.serde.json.JsonSerialName("detected"))

    // The order of registration here only assigns the indices. The when below dispatches on those
    // indices, not on where a key sits in the JSON.
    val OBJ_DESCRIPTOR = aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor.build {
        field(ACTION_DESCRIPTOR)
        field(DETECTED_DESCRIPTOR)
        field(NAME_DESCRIPTOR)
        field(TYPE_DESCRIPTOR)
    }

    deserializer.deserializeStruct(OBJ_DESCRIPTOR) {
        loop@while (true) {
            when (findNextFieldIndex()) {
                ACTION_DESCRIPTOR.index -> builder.action = GuardrailTopicPolicyAction.fromValue(deserializeString())
                DETECTED_DESCRIPTOR.index -> builder.detected = deserializeBoolean()
                NAME_DESCRIPTOR.index -> builder.name = deserializeString()
                TYPE_DESCRIPTOR.index -> builder.type = GuardrailTopicType.fromValue(deserializeString())
                // A null index marks the end of the object. A repeated key simply assigns again,
                // so its later value replaces the earlier one in the builder.
                null -> break@loop
                else -> skipValue()
            }
        }
    }
    builder.correctErrors()
    return builder.build()
}
