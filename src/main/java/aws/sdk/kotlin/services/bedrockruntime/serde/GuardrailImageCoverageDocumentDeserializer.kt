/*
 * Reads a JSON object into a GuardrailImageCoverage. It takes the integer fields "guarded" and
 * "total" in whatever order they appear and skips any other field.
 */
package aws.sdk.kotlin.services.bedrockruntime.serde

import aws.sdk.kotlin.services.bedrockruntime.model.GuardrailImageCoverage
import aws.smithy.kotlin.runtime.serde.Deserializer
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.deserializeStruct
import aws.smithy.kotlin.runtime.serde.json.JsonSerialName

internal fun deserializeGuardrailImageCoverageDocument(deserializer: Deserializer): GuardrailImageCoverage {
    val builder = GuardrailImageCoverage.Builder()
    val guardedDescriptor = SdkFieldDescriptor(SerialKind.Integer, JsonSerialName("guarded"))
    val totalDescriptor = SdkFieldDescriptor(SerialKind.Integer, JsonSerialName("total"))
    val descriptor = SdkObjectDescriptor.build {
        field(guardedDescriptor)
        field(totalDescriptor)
    }

    deserializer.deserializeStruct(descriptor) {
        loop@while (true) {
            // Each returned index is matched against the descriptors registered above, and null
            // ends the loop. A field absent from the JSON leaves its builder property unset before
            // correctErrors and build run. For example, an object holding only {"total": 4} sets
            // total and never assigns guarded.
            when (findNextFieldIndex()) {
                guardedDescriptor.index -> builder.guarded = deserializeInt()
                totalDescriptor.index -> builder.total = deserializeInt()
                null -> break@loop
                else -> skipValue()
            }
        }
    }
    builder.correctErrors()
    return builder.build()
}
