/*
 * Reads a JSON object into a GuardrailContentFilter by pulling field indexes from the deserializer
 * one at a time and storing each recognised value on a builder. Four of the five fields are enum
 * strings converted through their enum's fromValue, and "detected" is a boolean. The builder is
 * corrected and built only after the whole object has been consumed.
 */
package aws.sdk.kotlin.services.bedrockruntime.serde

import aws.sdk.kotlin.services.bedrockruntime.model.GuardrailContentFilter
import aws.sdk.kotlin.services.bedrockruntime.model.GuardrailContentFilterConfidence
import aws.sdk.kotlin.services.bedrockruntime.model.GuardrailContentFilterStrength
import aws.sdk.kotlin.services.bedrockruntime.model.GuardrailContentFilterType
import aws.sdk.kotlin.services.bedrockruntime.model.GuardrailContentPolicyAction
import aws.smithy.kotlin.runtime.serde.Deserializer
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.deserializeStruct
import aws.smithy.kotlin.runtime.serde.json.JsonSerialName

fun deserializeGuardrailContentFilterDocument(deserializer: Deserializer): GuardrailContentFilter {
    val builder = GuardrailContentFilter.Builder()
    val ACTION_DESCRIPTOR = SdkFieldDescriptor(SerialKind.Enum, JsonSerialName("action"))
    val CONFIDENCE_DESCRIPTOR = SdkFieldDescriptor(SerialKind.Enum, JsonSerialName("confidence"))
    val DETECTED_DESCRIPTOR = SdkFieldDescriptor(SerialKind.Boolean, JsonSerialName("detected"))
    val FILTERSTRENGTH_DESCRIPTOR = SdkFieldDescriptor(SerialKind.Enum, JsonSerialName("filterStrength"))
    val TYPE_DESCRIPTOR = SdkFieldDescriptor(SerialKind.Enum, JsonSerialName("type"))
    // Each descriptor's index comes from its place in this object descriptor, and the when
    // branches below compare against those indexes.
    val OBJ_DESCRIPTOR = SdkObjectDescriptor.build {
        field(ACTION_DESCRIPTOR)
        field(CONFIDENCE_DESCRIPTOR)
        field(DETECTED_DESCRIPTOR)
        field(FILTERSTRENGTH_DESCRIPTOR)
        field(TYPE_DESCRIPTOR)
    }
    deserializer.deserializeStruct(OBJ_DESCRIPTOR) {
        loop@while (true) {
            // Fields may arrive in any order. A null index means the object has ended, and a key
            // not registered above has its value skipped, so unknown keys do not stop parsing.
            when (findNextFieldIndex()) {
                // If a key repeats, the later value overwrites the earlier one on the builder.
                ACTION_DESCRIPTOR.index -> builder.action = GuardrailContentPolicyAction.fromValue(deserializeString())
                CONFIDENCE_DESCRIPTOR.index -> builder.confidence = GuardrailContentFilterConfidence.fromValue(deserializeString())
                DETECTED_DESCRIPTOR.index -> builder.detected = deserializeBoolean()
                FILTERSTRENGTH_DESCRIPTOR.index -> builder.filterStrength = GuardrailContentFilterStrength.fromValue(deserializeString())
                TYPE_DESCRIPTOR.index -> builder.type = GuardrailContentFilterType.fromValue(deserializeString())
                null -> break@loop
                else -> skipValue()
            }
        }
    }
    // Runs after the loop so it sees every field the payload supplied. Fields absent from the
    // payload were never assigned here.
    builder.correctErrors()
    return builder.build()
}
