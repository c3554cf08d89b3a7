/*
 * Reads one JSON object into a GuardrailTraceAssessment. It builds a descriptor per member,
 * registers them in an object descriptor, then walks the object field by field and assigns each
 * recognized value to a builder. Nested assessments go to deserializeGuardrailAssessmentDocument
 * on the same deserializer, so each nested call advances the shared stream position past exactly
 * its own value. Unknown fields are skipped, and correctErrors is called on the builder before
 * build.
 */
package aws.sdk.kotlin.services.bedrockruntime.serde

import aws.sdk.kotlin.services.bedrockruntime.model.GuardrailAssessment
import aws.sdk.kotlin.services.bedrockruntime.model.GuardrailTraceAssessment
import aws.smithy.kotlin.runtime.serde.Deserializer
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.deserializeList
import aws.smithy.kotlin.runtime.serde.deserializeMap
import aws.smithy.kotlin.runtime.serde.deserializeStruct
import aws.smithy.kotlin.runtime.serde.json.JsonSerialName

internal fun deserializeGuardrailTraceAssessmentDocument(deserializer: Deserializer): GuardrailTraceAssessment {
    val builder = GuardrailTraceAssessment.Builder()
    val actionReasonDescriptor = SdkFieldDescriptor(SerialKind.String, JsonSerialName("actionReason"))
    val inputAssessmentDescriptor = SdkFieldDescriptor(SerialKind.Map, JsonSerialName("inputAssessment"))
    val modelOutputDescriptor = SdkFieldDescriptor(SerialKind.List, JsonSerialName("modelOutput"))
    val outputAssessmentsDescriptor = SdkFieldDescriptor(SerialKind.Map, JsonSerialName("outputAssessments"))
    // Describes the inner list held under each outputAssessments key. It names no field of the
    // object, so it is not registered in OBJ_DESCRIPTOR and is only passed to the nested
    // deserializeList.
    val outputAssessmentsC0Descriptor = SdkFieldDescriptor(SerialKind.List)
    val objectDescriptorBuilder = SdkObjectDescriptor.Builder()
    objectDescriptorBuilder.field(actionReasonDescriptor)
    objectDescriptorBuilder.field(inputAssessmentDescriptor)
    objectDescriptorBuilder.field(modelOutputDescriptor)
    objectDescriptorBuilder.field(outputAssessmentsDescriptor)
    val OBJ_DESCRIPTOR = objectDescriptorBuilder.build()
    deserializer.deserializeStruct(OBJ_DESCRIPTOR) {
        loop@ while (true) {
            // findNextFieldIndex gives the index of the next recognized field, or null once the
            // object is exhausted. Any other value is an unrecognized name, which goes to
            // skipValue so the reader stays on the next field. A field that appears twice is
            // assigned twice, so the later value wins.
            when (findNextFieldIndex()) {
                actionReasonDescriptor.index -> builder.actionReason = deserializeString()
                inputAssessmentDescriptor.index -> builder.inputAssessment =
                    deserializer.deserializeMap(inputAssessmentDescriptor) {
                        val map0 = mutableMapOf<String, GuardrailAssessment>()
                        while (hasNextEntry()) {
                            val k0 = key()
                            // null values are consumed and left out of the map
                            val v0 = if (nextHasValue()) { deserializeGuardrailAssessmentDocument(deserializer) } else { deserializeNull(); continue }
                            // A repeated key overwrites the earlier entry, so {"a": x, "a": y}
                            // keeps only y.
                            map0[k0] = v0
                        }
                        map0
                    }
                modelOutputDescriptor.index -> builder.modelOutput =
                    deserializer.deserializeList(modelOutputDescriptor) {
                        val col0 = mutableListOf<String>()
                        while (hasNextElement()) {
                            // Null elements are consumed and dropped, so ["a", null, "b"] yields
                            // ["a", "b"] and positions no longer match the JSON array.
                            val el0 = if (nextHasValue()) { deserializeString() } else { deserializeNull(); continue }
                            col0.add(el0)
                        }
                        col0
                    }
                outputAssessmentsDescriptor.index -> builder.outputAssessments =
                    deserializer.deserializeMap(outputAssessmentsDescriptor) {
                        val map0 = mutableMapOf<String, List<GuardrailAssessment>>()
                        while (hasNextEntry()) {
                            val k0 = key()
                            // Each map value is itself a list. A null value drops the whole key,
                            // while null items inside a present list are dropped one by one, so
                            // {"k": [null]} still stores k with an empty list.
                            val v0 = if (nextHasValue()) {
                                deserializer.deserializeList(outputAssessmentsC0Descriptor) {
                                    val list = mutableListOf<GuardrailAssessment>()
                                    while (hasNextElement()) {
                                        val el1 = if (nextHasValue()) { deserializeGuardrailAssessmentDocument(deserializer) } else { deserializeNull(); continue }
                                        list.add(el1)
                                    }
                                    list
                                }
                            } else { deserializeNull(); continue }
                            map0[k0] = v0
                        }
                        map0
                    }
                null -> break@loop
                else -> skipValue()
            }
        }
    }
    builder.correctErrors()
    return builder.build()
}
