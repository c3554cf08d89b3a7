/*
 * Reads a JSON object holding two lists of matched words into a GuardrailWordPolicyAssessment.
 * Each list element is decoded by deserializeGuardrailCustomWordDocument or
 * deserializeGuardrailManagedWordDocument on the same deserializer, so those calls advance the
 * shared stream position. The struct loop skips unknown fields, and correctErrors is applied
 * before build.
 */
package aws.sdk.kotlin.services.bedrockruntime.serde

import aws.sdk.kotlin.services.bedrockruntime.model.GuardrailCustomWord
import aws.sdk.kotlin.services.bedrockruntime.model.GuardrailManagedWord
import aws.sdk.kotlin.services.bedrockruntime.model.GuardrailWordPolicyAssessment
import aws.smithy.kotlin.runtime.serde.Deserializer
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.deserializeList
import aws.smithy.kotlin.runtime.serde.deserializeStruct
import aws.smithy.kotlin.runtime.serde.json.JsonSerialName

internal fun deserializeGuardrailWordPolicyAssessmentDocument(deserializer: Deserializer): GuardrailWordPolicyAssessment {
    val builder = GuardrailWordPolicyAssessment.Builder()
    val customWordsDescriptor = SdkFieldDescriptor(SerialKind.List, JsonSerialName("customWords"))
    val managedWordListsDescriptor = SdkFieldDescriptor(SerialKind.List, JsonSerialName("managedWordLists"))
    val objectDescriptorBuilder = SdkObjectDescriptor.Builder()
    objectDescriptorBuilder.field(customWordsDescriptor)
    objectDescriptorBuilder.field(managedWordListsDescriptor)
    val OBJ_DESCRIPTOR = objectDescriptorBuilder.build()
    deserializer.deserializeStruct(OBJ_DESCRIPTOR) {
        loop@ while (true) {
            when (findNextFieldIndex()) {
                customWordsDescriptor.index -> builder.customWords =
                    deserializer.deserializeList(customWordsDescriptor) {
                        val col0 = mutableListOf<GuardrailCustomWord>()
                        while (hasNextElement()) {
                            // Null entries are read and discarded rather than stored, so a JSON
                            // array [w1, null, w2] becomes a two-element list.
                            val el0 = if (nextHasValue()) { deserializeGuardrailCustomWordDocument(deserializer) } else { deserializeNull(); continue }
                            col0.add(el0)
                        }
                        col0
                    }
                managedWordListsDescriptor.index -> builder.managedWordLists =
                    deserializer.deserializeList(managedWordListsDescriptor) {
                        val col0 = mutableListOf<GuardrailManagedWord>()
                        while (hasNextElement()) {
                            // The same null rule applies as for customWords. An empty JSON array
                            // still assigns an empty list, while an absent field leaves
                            // managedWordLists unset.
                            val el0 = if (nextHasValue()) { deserializeGuardrailManagedWordDocument(deserializer) } else { deserializeNull(); continue }
                            col0.add(el0)
                        }
                        col0
                    }
                // Ending at null and skipping unknown names with skipValue lets the object carry
                // extra fields without failing.
                null -> break@loop
                else -> skipValue()
            }
        }
    }
    builder.correctErrors()
    return builder.build()
}
