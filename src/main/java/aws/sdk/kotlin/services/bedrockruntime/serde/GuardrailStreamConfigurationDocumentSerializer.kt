/*
 * Writes a GuardrailStreamConfiguration as one JSON object. The identifier and version are always
 * passed to the struct serializer. The two enum fields are written as their string value only when
 * they differ from a fixed enum value.
 */
package aws.sdk.kotlin.services.bedrockruntime.serde

import aws.sdk.kotlin.services.bedrockruntime.model.GuardrailStreamConfiguration
import aws.sdk.kotlin.services.bedrockruntime.model.GuardrailStreamProcessingMode
import aws.sdk.kotlin.services.bedrockruntime.model.GuardrailTrace
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.Serializer
import aws.smithy.kotlin.runtime.serde.serializeStruct
import aws.smithy.kotlin.runtime.serde.json.JsonSerialName

fun serializeGuardrailStreamConfigurationDocument(serializer: Serializer, input: GuardrailStreamConfiguration) {
    val GUARDRAILIDENTIFIER_DESCRIPTOR = SdkFieldDescriptor(SerialKind.String, JsonSerialName("guardrailIdentifier"))
    val GUARDRAILVERSION_DESCRIPTOR = SdkFieldDescriptor(SerialKind.String, JsonSerialName("guardrailVersion"))
    val STREAMPROCESSINGMODE_DESCRIPTOR = SdkFieldDescriptor(SerialKind.Enum, JsonSerialName("streamProcessingMode"))
    val TRACE_DESCRIPTOR = SdkFieldDescriptor(SerialKind.Enum, JsonSerialName("trace"))

    val OBJ_DESCRIPTOR = SdkObjectDescriptor.build {
        field(GUARDRAILIDENTIFIER_DESCRIPTOR)
        field(GUARDRAILVERSION_DESCRIPTOR)
        field(STREAMPROCESSINGMODE_DESCRIPTOR)
        field(TRACE_DESCRIPTOR)
    }

    serializer.serializeStruct(OBJ_DESCRIPTOR) {
        field(GUARDRAILIDENTIFIER_DESCRIPTOR, input.guardrailIdentifier)
        field(GUARDRAILVERSION_DESCRIPTOR, input.guardrailVersion)
        // A trace equal to GuardrailTrace.fromValue("disabled") writes no "trace" key at all, and
        // any other trace is written as its value string; streamProcessingMode is omitted the same
        // way when it equals "sync". Keys are emitted in code order, trace before
        // streamProcessingMode, which differs from registration order and does not change the
        // meaning of a JSON object.
        if (input.trace != GuardrailTrace.fromValue("disabled")) field(TRACE_DESCRIPTOR, input.trace.value)
        if (input.streamProcessingMode != GuardrailStreamProcessingMode.fromValue("sync")) field(STREAMPROCESSINGMODE_DESCRIPTOR, input.streamProcessingMode.value)
    }
}
