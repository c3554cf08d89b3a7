/*
 * Reads a JSON object of per-policy usage counts into a GuardrailUsage. Seven integer descriptors
 * are registered in one object descriptor. The struct loop matches each field by index and stores
 * it into the builder with deserializeInt, and names it does not know are skipped. After the
 * object is consumed, correctErrors is called on the builder and build returns the result.
 */
package aws.sdk.kotlin.services.bedrockruntime.serde

import aws.sdk.kotlin.services.bedrockruntime.model.GuardrailUsage
import aws.smithy.kotlin.runtime.serde.Deserializer
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.deserializeStruct
import aws.smithy.kotlin.runtime.serde.json.JsonSerialName

internal fun deserializeGuardrailUsageDocument(deserializer: Deserializer): GuardrailUsage {
    val builder = GuardrailUsage.Builder()
    val contentPolicyImageUnitsDescriptor = SdkFieldDescriptor(SerialKind.Integer, JsonSerialName("contentPolicyImageUnits"))
    val contentPolicyUnitsDescriptor = SdkFieldDescriptor(SerialKind.Integer, JsonSerialName("contentPolicyUnits"))
    val contextualGroundingPolicyUnitsDescriptor = SdkFieldDescriptor(SerialKind.Integer, JsonSerialName("contextualGroundingPolicyUnits"))
    val sensitiveInformationPolicyFreeUnitsDescriptor = SdkFieldDescriptor(SerialKind.Integer, JsonSerialName("sensitiveInformationPolicyFreeUnits"))
    val sensitiveInformationPolicyUnitsDescriptor = SdkFieldDescriptor(SerialKind.Integer, JsonSerialName("sensitiveInformationPolicyUnits"))
    val topicPolicyUnitsDescriptor = SdkFieldDescriptor(SerialKind.Integer, JsonSerialName("topicPolicyUnits"))
    val wordPolicyUnitsDescriptor = SdkFieldDescriptor(SerialKind.Integer, JsonSerialName("wordPolicyUnits"))
    // Every descriptor tested in the when below is registered here before build. They are rebuilt
    // on each call rather than shared between calls.
    val objectDescriptorBuilder = SdkObjectDescriptor.Builder()
    objectDescriptorBuilder.field(contentPolicyImageUnitsDescriptor)
    objectDescriptorBuilder.field(contentPolicyUnitsDescriptor)
    objectDescriptorBuilder.field(contextualGroundingPolicyUnitsDescriptor)
    objectDescriptorBuilder.field(sensitiveInformationPolicyFreeUnitsDescriptor)
    objectDescriptorBuilder.field(sensitiveInformationPolicyUnitsDescriptor)
    objectDescriptorBuilder.field(topicPolicyUnitsDescriptor)
    objectDescriptorBuilder.field(wordPolicyUnitsDescriptor)
    val OBJ_DESCRIPTOR = objectDescriptorBuilder.build()
    deserializer.deserializeStruct(OBJ_DESCRIPTOR) {
        loop@ while (true) {
            // Only fields present in the JSON are assigned, so an absent count leaves its builder
            // property untouched. A repeated name overwrites the earlier value.
            when (findNextFieldIndex()) {
                contentPolicyImageUnitsDescriptor.index -> builder.contentPolicyImageUnits = deserializeInt()
                contentPolicyUnitsDescriptor.index -> builder.contentPolicyUnits = deserializeInt()
                contextualGroundingPolicyUnitsDescriptor.index -> builder.contextualGroundingPolicyUnits = deserializeInt()
                sensitiveInformationPolicyFreeUnitsDescriptor.index -> builder.sensitiveInformationPolicyFreeUnits = deserializeInt()
                sensitiveInformationPolicyUnitsDescriptor.index -> builder.sensitiveInformationPolicyUnits = deserializeInt()
                topicPolicyUnitsDescriptor.index -> builder.topicPolicyUnits = deserializeInt()
                wordPolicyUnitsDescriptor.index -> builder.wordPolicyUnits = deserializeInt()
                // null means no fields remain in the object, which ends the loop. Unrecognized
                // names fall through to skipValue so later fields still line up.
                null -> break@loop
                else -> skipValue()
            }
        }
    }
    // correctErrors runs only after the whole object has been read, so it sees every field that
    // was set before build.
    builder.correctErrors()
    return builder.build()
}
