/*
 * Reads the metrics object of a Converse response, whose only recognized member is latencyMs, read
 * as a Long into the ConverseMetrics builder.
 */
@file:JvmName("ConverseMetricsDocumentDeserializerKt")

package aws.sdk.kotlin.services.bedrockruntime.serde

import aws.sdk.kotlin.services.bedrockruntime.model.ConverseMetrics
import aws.smithy.kotlin.runtime.serde.Deserializer
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.deserializeStruct
import aws.smithy.kotlin.runtime.serde.json.JsonSerialName

internal 
fun deserializeConverseMetricsDocument(deserializer: Deserializer): ConverseMetrics {
    val builder = ConverseMetrics.Builder()
    val LATENCYMS_DESCRIPTOR = SdkFieldDescriptor(SerialKind.Long, JsonSerialName("latencyMs"))
    val OBJ_DESCRIPTOR = SdkObjectDescriptor.build {
        field(LATENCYMS_DESCRIPTOR)
    }
    // The caller passes the deserializer it is already reading, so this call consumes the nested
    // metrics object and leaves the stream positioned after it.
    deserializer.deserializeStruct(OBJ_DESCRIPTOR) {
        loop@while(true) {
            when(findNextFieldIndex()) {
                LATENCYMS_DESCRIPTOR.index -> builder.latencyMs = deserializeLong()
                null -> break@loop
                else -> skipValue()
            }
        }
    }
    // Called after the loop, so it sees every field that was present.
    builder.correctErrors()
    return builder.build()
}
