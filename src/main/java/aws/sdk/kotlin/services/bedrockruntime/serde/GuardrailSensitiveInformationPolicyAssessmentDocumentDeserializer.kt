/*
 * Reads a sensitive-information assessment whose two keys each hold a JSON array of objects. Each
 * array element is handed to the PII entity or regex filter document deserializer. Both read from
 * the same deserializer stream. The collected lists are stored on the builder.
 */
package aws.sdk.kotlin.services.bedrockruntime.serde

import aws.sdk.kotlin.services.bedrockruntime.model.GuardrailPiiEntityFilter
import aws.sdk.kotlin.services.bedrockruntime.model.GuardrailRegexFilter
import aws.sdk.kotlin.services.bedrockruntime.model.GuardrailSensitiveInformationPolicyAssessment
import aws.smithy.kotlin.runtime.serde.Deserializer
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.deserializeList
import aws.smithy.kotlin.runtime.serde.deserializeStruct
import aws.smithy.kotlin.runtime.serde.json.JsonSerialName

fun deserializeGuardrailSensitiveInformationPolicyAssessmentDocument(deserializer: Deserializer) : GuardrailSensitiveInformationPolicyAssessment {
    val builder = GuardrailSensitiveInformationPolicyAssessment.Builder()
    val PIIENTITIES_DESCRIPTOR = SdkFieldDescriptor(SerialKind.List, JsonSerialName("piiEntities"))
    val REGEXES_DESCRIPTOR = SdkFieldDescriptor(SerialKind.List, JsonSerialName("regexes"))
    val OBJ_DESCRIPTOR = SdkObjectDescriptor.build {
        field(PIIENTITIES_DESCRIPTOR)
        field(REGEXES_DESCRIPTOR)
    }

    deserializer.deserializeStruct(OBJ_DESCRIPTOR) {
        loop@while(true) {
            when (findNextFieldIndex()) {
                // Both list branches pass the outer deserializer to the element deserializer, so
                // it continues at the current position in the same input; hasNextElement drives
                // iteration until the array closes.
                PIIENTITIES_DESCRIPTOR.index -> builder.piiEntities = deserializer.deserializeList(PIIENTITIES_DESCRIPTOR) {
                    val col0 = mutableListOf<GuardrailPiiEntityFilter>()
                    while(hasNextElement()) {
                        if (nextHasValue()) {
                            val el0 = deserializeGuardrailPiiEntityFilterDocument(deserializer)
                            col0.add(el0)
                        } else deserializeNull()
                    }
                    col0
                }
                // An empty array yields an empty list rather than leaving the field unset, because
                // col0 is created before the first element check.
                REGEXES_DESCRIPTOR.index -> builder.regexes = deserializer.deserializeList(REGEXES_DESCRIPTOR) {
                    val col0 = mutableListOf<GuardrailRegexFilter>()
                    while(hasNextElement()) {
                        if (nextHasValue()) {
                            val el0 = deserializeGuardrailRegexFilterDocument(deserializer)
                            col0.add(el0)
                        } else deserializeNull()
                    }
                    col0
                }
                null -> break@loop
                else -> skipValue()
            }
        }
    }
    return builder.apply {correctErrors()}.build()
}
