/*
 * Turns a JSON object into a ConverseTrace. Known keys are dispatched by descriptor index, the
 * guardrail and promptRouter values are read by nested deserializers that continue on the same
 * Deserializer, and the builder is corrected and built once the object ends.
 */
package aws.sdk.kotlin.services.bedrockruntime.serde

import aws.sdk.kotlin.services.bedrockruntime.model.ConverseTrace
import aws.smithy.kotlin.runtime.serde.Deserializer
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.deserializeStruct
import aws.smithy.kotlin.runtime.serde.json.JsonSerialName

internal fun deserializeConverseTraceDocument(deserializer: Deserializer): ConverseTrace {
    val builder = ConverseTrace.Builder()
    val GUARDRAIL_DESCRIPTOR = SdkFieldDescriptor(SerialKind.Struct, JsonSerialName("guardrail"))
    val PROMPTROUTER_DESCRIPTOR = SdkFieldDescriptor(SerialKind.Struct, JsonSerialName("promptRouter"))
    val OBJ_DESCRIPTOR_0 = SdkObjectDescriptor.build {
        field(GUARDRAIL_DESCRIPTOR)
        field(PROMPTROUTER_DESCRIPTOR)
    }
    deserializer.deserializeStruct(OBJ_DESCRIPTOR_0) {
        loop@while (true) {
            when (findNextFieldIndex()) {
                // If a key appears twice, each branch assigns rather than merges, so the later
                // value replaces the earlier one on the builder.
                GUARDRAIL_DESCRIPTOR.index -> builder.guardrail = deserializeGuardrailTraceAssessmentDocument(deserializer)
                PROMPTROUTER_DESCRIPTOR.index -> builder.promptRouter = deserializePromptRouterTraceDocument(deserializer)
                null -> break@loop
                else -> skipValue()
            }
        }
    }
    // This runs after the loop, so it acts on the builder's final state just before build().
    builder.correctErrors()
    return builder.build()
}
