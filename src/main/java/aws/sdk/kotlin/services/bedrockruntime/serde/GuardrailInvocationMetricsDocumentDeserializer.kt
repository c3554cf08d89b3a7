/*
 * Reads a JSON object into GuardrailInvocationMetrics. Two of its fields are nested objects,
 * passed to deserializeGuardrailCoverageDocument and deserializeGuardrailUsageDocument with the
 * same deserializer, so each reads its whole sub-object before the loop looks for the next field.
 * The processing latency is read as a Long, and unknown fields are skipped.
 */
package aws.sdk.kotlin.services.bedrockruntime.serde

import aws.sdk.kotlin.services.bedrockruntime.model.GuardrailInvocationMetrics
import aws.smithy.kotlin.runtime.serde.Deserializer
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.deserializeStruct
import aws.smithy.kotlin.runtime.serde.json.JsonSerialName

internal fun deserializeGuardrailInvocationMetricsDocument(deserializer: Deserializer): GuardrailInvocationMetrics {
    val builder = GuardrailInvocationMetrics.Builder()
    val guardrailCoverageDescriptor = SdkFieldDescriptor(SerialKind.Struct, JsonSerialName("guardrailCoverage"))
    val guardrailProcessingLatencyDescriptor = SdkFieldDescriptor(SerialKind.Long, JsonSerialName("guardrailProcessingLatency"))
    val usageDescriptor = SdkFieldDescriptor(SerialKind.Struct, JsonSerialName("usage"))
    val descriptor = SdkObjectDescriptor.build {
        field(guardrailCoverageDescriptor)
        field(guardrailProcessingLatencyDescriptor)
        field(usageDescriptor)
    }

    deserializer.deserializeStruct(descriptor) {
        loop@while (true) {
            when (findNextFieldIndex()) {
                // The outer deserializer is passed down rather than a fresh one, so the nested
                // read consumes the sub-object from the same input. When the call returns, the
                // next findNextFieldIndex continues just after that sub-object.
                guardrailCoverageDescriptor.index -> builder.guardrailCoverage = deserializeGuardrailCoverageDocument(deserializer)
                guardrailProcessingLatencyDescriptor.index -> builder.guardrailProcessingLatency = deserializeLong()
                usageDescriptor.index -> builder.usage = deserializeGuardrailUsageDocument(deserializer)
                null -> break@loop
                else -> skipValue()
            }
        }
    }
    builder.correctErrors()
    return builder.build()
}
