/*
 * Reads a PerformanceConfiguration from a JSON object, mapping its latency string onto the
 * PerformanceConfigLatency type and ignoring any other keys. Fields are set on a new builder as
 * the loop finds them, then correctErrors runs and build produces the result. If latency never
 * appears, the builder keeps whatever value it started with.
 */
package aws.sdk.kotlin.services.bedrockruntime.serde

import aws.sdk.kotlin.services.bedrockruntime.model.PerformanceConfigLatency
import aws.sdk.kotlin.services.bedrockruntime.model.PerformanceConfiguration
import aws.smithy.kotlin.runtime.serde.Deserializer
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.deserializeStruct
import aws.smithy.kotlin.runtime.serde.json.JsonSerialName

public fun deserializePerformanceConfigurationDocument(deserializer: Deserializer): PerformanceConfiguration {
    val builder = PerformanceConfiguration.Builder()
    val LATENCY_DESCRIPTOR = SdkFieldDescriptor(SerialKind.Enum, JsonSerialName("latency"))
    val OBJ_DESCRIPTOR = SdkObjectDescriptor.build {
        field(LATENCY_DESCRIPTOR)
    }
    deserializer.deserializeStruct(OBJ_DESCRIPTOR) {
            loop@while (true) {
                when (findNextFieldIndex()) {
                    // Latency travels as a plain string, and fromValue converts it to the model
                    // type before it is stored.
                    LATENCY_DESCRIPTOR.index -> builder.latency = deserializeString()
                        .let { PerformanceConfigLatency.fromValue(it) }
                    null -> break@loop
                    else -> skipValue()
                }
            }
        }
    builder.correctErrors()
    return builder.build()
}
