/*
 * Reads a contextual grounding filter object into a GuardrailContextualGroundingFilter by matching
 * each incoming key to one of five descriptors and assigning the decoded value to a builder.
 * "action" and "type" are enum strings passed through fromValue, "detected" is a boolean, and
 * "score" and "threshold" are doubles stored as read. Builder correction and build happen once the
 * object is fully read.
 */
package aws.sdk.kotlin.services.bedrockruntime.serde

import aws.sdk.kotlin.services.bedrockruntime.model.GuardrailContextualGroundingFilter
import aws.sdk.kotlin.services.bedrockruntime.model.GuardrailContextualGroundingFilterType
import aws.sdk.kotlin.services.bedrockruntime.model.GuardrailContextualGroundingPolicyAction
import aws.smithy.kotlin.runtime.serde.Deserializer
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.deserializeStruct
import aws.smithy.kotlin.runtime.serde.json.JsonSerialName

fun deserializeGuardrailContextualGroundingFilterDocument(deserializer: Deserializer): GuardrailContextualGroundingFilter {
    val builder = GuardrailContextualGroundingFilter.Builder()
    val ACTION_DESCRIPTOR = SdkFieldDescriptor(SerialKind.Enum, JsonSerialName("action"))
    val DETECTED_DESCRIPTOR = SdkFieldDescriptor(SerialKind.Boolean, JsonSerialName("detected"))
    // Score and threshold use the Double kind, so a payload value such as "score": 0.82 is stored
    // as the double 0.82 with no rounding or range check here.
    val SCORE_DESCRIPTOR = SdkFieldDescriptor(SerialKind.Double, JsonSerialName("score"))
    val THRESHOLD_DESCRIPTOR = SdkFieldDescriptor(SerialKind.Double, JsonSerialName("threshold"))
    val TYPE_DESCRIPTOR = SdkFieldDescriptor(SerialKind.Enum, JsonSerialName("type"))
    val OBJ_DESCRIPTOR = SdkObjectDescriptor.build {
        field(ACTION_DESCRIPTOR)
        field(DETECTED_DESCRIPTOR)
        field(SCORE_DESCRIPTOR)
        field(THRESHOLD_DESCRIPTOR)
        field(TYPE_DESCRIPTOR)
    }
    deserializer.deserializeStruct(OBJ_DESCRIPTOR) {
        loop@while (true) {
            // A null index marks the end of the object and exits the labelled loop. Keys outside
            // the five registered ones have their values skipped.
            when (findNextFieldIndex()) {
                ACTION_DESCRIPTOR.index -> builder.action = GuardrailContextualGroundingPolicyAction.fromValue(deserializeString())
                DETECTED_DESCRIPTOR.index -> builder.detected = deserializeBoolean()
                SCORE_DESCRIPTOR.index -> builder.score = deserializeDouble()
                THRESHOLD_DESCRIPTOR.index -> builder.threshold = deserializeDouble()
                TYPE_DESCRIPTOR.index -> builder.type = GuardrailContextualGroundingFilterType.fromValue(deserializeString())
                null -> break@loop
                else -> skipValue()
            }
        }
    }
    // Called after the loop so it sees every field the payload assigned. Keys absent from the
    // payload leave their builder properties untouched.
    builder.correctErrors()
    return builder.build()
}
