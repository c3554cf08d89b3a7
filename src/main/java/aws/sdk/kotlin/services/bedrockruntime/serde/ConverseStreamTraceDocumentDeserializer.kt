/*
 * Reads a JSON object into a ConverseStreamTrace. Each key is matched to a descriptor index, and
 * the guardrail and promptRouter objects are handed to their own deserializers, which keep reading
 * from the same shared Deserializer. Every other key is skipped.
 */
package aws.sdk.kotlin.services.bedrockruntime.serde

import aws.sdk.kotlin.services.bedrockruntime.model.ConverseStreamTrace
import aws.smithy.kotlin.runtime.serde.Deserializer
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.deserializeStruct
import aws.smithy.kotlin.runtime.serde.json.JsonSerialName

internal fun deserializeConverseStreamTraceDocument(deserializer: Deserializer): ConverseStreamTrace {
    val builder = ConverseStreamTrace.Builder()
    // These descriptors are rebuilt on every call, and the branch a field takes depends on its
    // descriptor's index, not on where its key sits in the payload.
    val GUARDRAIL_DESCRIPTOR = SdkFieldDescriptor(SerialKind.Struct, JsonSerialName("guardrail"))
    val PROMPTROUTER_DESCRIPTOR = SdkFieldDescriptor(SerialKind.Struct, JsonSerialName("promptRouter"))
    val OBJ_DESCRIPTOR_0 = SdkObjectDescriptor.build {
        field(GUARDRAIL_DESCRIPTOR)
        field(PROMPTROUTER_DESCRIPTOR)
    }
    deserializer.deserializeStruct(OBJ_DESCRIPTOR_0) {
        loop@while (true) {
            when (findNextFieldIndex()) {
                GUARDRAIL_DESCRIPTOR.index -> builder.guardrail = deserializeGuardrailTraceAssessmentDocument(deserializer)
                PROMPTROUTER_DESCRIPTOR.index -> builder.promptRouter = deserializePromptRouterTraceDocument(deserializer)
                // findNextFieldIndex returns null once the object ends, and unknown keys fall to
                // skipValue, so {"guardrail":{...},"extra":1} still parses and ignores extra.
                null -> break@loop
                else -> skipValue()
            }
        }
    }
    builder.correctErrors()
    return builder.build()
}
