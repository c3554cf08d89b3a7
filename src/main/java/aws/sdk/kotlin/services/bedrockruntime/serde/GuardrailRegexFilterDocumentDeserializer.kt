/*
 * Builds a GuardrailRegexFilter from one JSON object by matching its keys against five registered
 * descriptors and writing each decoded value into a builder. Only action is converted, through
 * GuardrailSensitiveInformationPolicyAction.fromValue, the same action type the PII entity filter
 * uses. The remaining fields are stored as the string or boolean read.
 */
package aws.sdk.kotlin.services.bedrockruntime.serde

import aws.sdk.kotlin.services.bedrockruntime.model.GuardrailRegexFilter
import aws.sdk.kotlin.services.bedrockruntime.model.GuardrailSensitiveInformationPolicyAction
import aws.smithy.kotlin.runtime.serde.Deserializer
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.deserializeStruct
import aws.smithy.kotlin.runtime.serde.json.JsonSerialName

fun deserializeGuardrailRegexFilterDocument(deserializer: Deserializer) : GuardrailRegexFilter {
    val builder = GuardrailRegexFilter.Builder()
    val ACTION_DESCRIPTOR = SdkFieldDescriptor(SerialKind.Enum, JsonSerialName("action"))
    val DETECTED_DESCRIPTOR = SdkFieldDescriptor(SerialKind.Boolean, JsonSerialName("detected"))
    val MATCH_DESCRIPTOR = SdkFieldDescriptor(SerialKind.String, JsonSerialName("match"))
    val NAME_DESCRIPTOR = SdkFieldDescriptor(SerialKind.String, JsonSerialName("name"))
    val REGEX_DESCRIPTOR = SdkFieldDescriptor(SerialKind.String, JsonSerialName("regex"))
    val OBJ_DESCRIPTOR = SdkObjectDescriptor.build {
        field(ACTION_DESCRIPTOR)
        field(DETECTED_DESCRIPTOR)
        field(MATCH_DESCRIPTOR)
        field(NAME_DESCRIPTOR)
        field(REGEX_DESCRIPTOR)
    }

    deserializer.deserializeStruct(OBJ_DESCRIPTOR) {
        loop@while(true) {
            // Keys are matched by index, not position, so {"regex":"a","name":"b"} sets regex and
            // then name. Unrecognised keys are skipped, and a null from findNextFieldIndex ends
            // the object.
            when (findNextFieldIndex()) {
                ACTION_DESCRIPTOR.index -> builder.action = deserializeString().let{GuardrailSensitiveInformationPolicyAction.fromValue(it)}
                DETECTED_DESCRIPTOR.index -> builder.detected = deserializeBoolean()
                MATCH_DESCRIPTOR.index -> builder.match = deserializeString()
                NAME_DESCRIPTOR.index -> builder.name = deserializeString()
                REGEX_DESCRIPTOR.index -> builder.regex = deserializeString()
                null -> break@loop
                else -> skipValue()
            }
        }
    }
    // Fields absent from the input are never assigned, so the builder keeps whatever it held
    // before correctErrors and build run.
    return builder.apply {correctErrors()}.build()
}
