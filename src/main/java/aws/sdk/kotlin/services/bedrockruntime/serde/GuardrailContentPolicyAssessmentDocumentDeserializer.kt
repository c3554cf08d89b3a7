/*
 * Reads a content policy assessment object whose only field, "filters", is a JSON array of content
 * filter objects. Each array element is parsed by deserializeGuardrailContentFilterDocument
 * through the same deserializer, and the collected list is stored on the builder.
 */
package aws.sdk.kotlin.services.bedrockruntime.serde

import aws.sdk.kotlin.services.bedrockruntime.model.GuardrailContentFilter
import aws.sdk.kotlin.services.bedrockruntime.model.GuardrailContentPolicyAssessment
import aws.smithy.kotlin.runtime.serde.Deserializer
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.deserializeList
import aws.smithy.kotlin.runtime.serde.deserializeStruct
import aws.smithy.kotlin.runtime.serde.json.JsonSerialName

fun deserializeGuardrailContentPolicyAssessmentDocument(deserializer: Deserializer): GuardrailContentPolicyAssessment {
    val builder = GuardrailContentPolicyAssessment.Builder()
    val FILTERS_DESCRIPTOR = SdkFieldDescriptor(SerialKind.List, JsonSerialName("filters"))
    val OBJ_DESCRIPTOR = SdkObjectDescriptor.build {
        field(FILTERS_DESCRIPTOR)
    }
    deserializer.deserializeStruct(OBJ_DESCRIPTOR) {
        loop@while (true) {
            when (findNextFieldIndex()) {
                // The list is read from the outer deserializer, so each nested element call
                // continues at the current stream position.
                FILTERS_DESCRIPTOR.index -> builder.filters = deserializer.deserializeList(FILTERS_DESCRIPTOR) {
                    val col0 = mutableListOf<GuardrailContentFilter>()
                    while (hasNextElement()) {
                        // A JSON null element is consumed with deserializeNull so the reader
                        // advances, and then it is dropped. For example, [null, {"detected":
                        // true}] yields a one-element list.
                        val el0 = if (nextHasValue()) {
                            deserializeGuardrailContentFilterDocument(deserializer)
                        } else {
                            deserializeNull()
                            null
                        }
                        if (el0 != null) {
                            col0.add(el0)
                        }
                    }
                    col0
                }
                // Ends the loop at the close of the object. Keys other than "filters" are skipped.
                null -> break@loop
                else -> skipValue()
            }
        }
    }
    builder.correctErrors()
    return builder.build()
}
