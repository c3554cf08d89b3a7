/*
 * Writes a PerformanceConfiguration as a JSON object whose only possible member is latency. The
 * struct is still written when latency is skipped, so a configuration at its default becomes an
 * empty object.
 */
package aws.sdk.kotlin.services.bedrockruntime.serde

import aws.sdk.kotlin.services.bedrockruntime.model.PerformanceConfigLatency
import aws.sdk.kotlin.services.bedrockruntime.model.PerformanceConfiguration
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.Serializer
import aws.smithy.kotlin.runtime.serde.json.JsonSerialName
import aws.smithy.kotlin.runtime.serde.serializeStruct

public fun serializePerformanceConfigurationDocument(serializer: Serializer, input: PerformanceConfiguration) {
    val LATENCY_DESCRIPTOR = SdkFieldDescriptor(SerialKind.Enum, JsonSerialName("latency"))
    val OBJ_DESCRIPTOR = SdkObjectDescriptor.build {
        field(LATENCY_DESCRIPTOR)
    }
    serializer.serializeStruct(OBJ_DESCRIPTOR) {
        // the default latency is left out of the document
        if (input.latency != PerformanceConfigLatency.fromValue("standard")) field(LATENCY_DESCRIPTOR, input.latency.value)
    }
}
