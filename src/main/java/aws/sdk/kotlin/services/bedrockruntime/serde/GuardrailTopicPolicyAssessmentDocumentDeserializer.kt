/*
 * Reads a JSON object holding a "topics" array into GuardrailTopicPolicyAssessment. Each array
 * element is handed to deserializeGuardrailTopicDocument on the same deserializer. Other keys are
 * skipped, and the object loop ends when no field index remains.
 */
package aws.sdk.kotlin.services.bedrockruntime.serde

import aws.sdk.kotlin.services.bedrockruntime.model.GuardrailTopic
import aws.sdk.kotlin.services.bedrockruntime.model.GuardrailTopicPolicyAssessment
import aws.smithy.kotlin.runtime.serde.Deserializer
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.deserializeList
import aws.smithy.kotlin.runtime.serde.deserializeStruct

fun deserializeGuardrailTopicPolicyAssessmentDocument(deserializer: Deserializer): GuardrailTopicPolicyAssessment {
    val builder = GuardrailTopicPolicyAssessment.Builder()
    val TOPICS_DESCRIPTOR = SdkFieldDescriptor(SerialKind.List, aws.smithy.kotlin.runtime.serde.json.JsonSerialName("topics"))

    val OBJ_DESCRIPTOR = aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor.build {
        field(TOPICS_DESCRIPTOR)
    }

    deserializer.deserializeStruct(OBJ_DESCRIPTOR) {
        loop@while (true) {
            when (findNextFieldIndex()) {
                TOPICS_DESCRIPTOR.index -> builder.topics =
                    deserializer.deserializeList(TOPICS_DESCRIPTOR) {
                        // A new list is made for each "topics" key, so an empty array yields an
                        // empty list rather than leaving the field unset.
                        val col0 = mutableListOf<GuardrailTopic>()
                        while (hasNextElement()) {
                            // null elements are consumed and dropped
                            if (nextHasValue()) {
                                // Passing the outer deserializer makes the nested object be
                                // consumed in place, so the next hasNextElement sees the following
                                // element.
                                val el0 = deserializeGuardrailTopicDocument(deserializer)
                                col0.add(el0)
                            } else {
                                // The null must still be read to move past it. For example, [t1,
                                // null, t2] gives a list of two topics.
                                deserializeNull()
                            }
                        }
                        col0
                    }
                null -> break@loop
                else -> skipValue()
            }
        }
    }
    builder.correctErrors()
    return builder.build()
}
