/*
 * Turns one JSON object into a GuardrailPiiEntityFilter. Four field descriptors are registered on
 * an object descriptor, and the struct deserializer reports which one each key matches. Each value
 * is decoded into a builder, which is finished with correctErrors and build. The two enum fields
 * arrive as strings and are converted through the model's fromValue.
 */
package aws.sdk.kotlin.services.bedrockruntime.serde

import aws.sdk.kotlin.services.bedrockruntime.model.GuardrailPiiEntityFilter
import aws.sdk.kotlin.services.bedrockruntime.model.GuardrailPiiEntityType
import aws.sdk.kotlin.services.bedrockruntime.model.GuardrailSensitiveInformationPolicyAction
import aws.smithy.kotlin.runtime.serde.Deserializer
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.deserializeStruct
import aws.smithy.kotlin.runtime.serde.json.JsonSerialName

fun deserializeGuardrailPiiEntityFilterDocument(deserializer: Deserializer) : GuardrailPiiEntityFilter {
    val builder = GuardrailPiiEntityFilter.Builder()
    val ACTION_DESCRIPTOR = SdkFieldDescriptor(SerialKind.Enum, JsonSerialName("action"))
    val DETECTED_DESCRIPTOR = SdkFieldDescriptor(SerialKind.Boolean, JsonSerialName("detected"))
    val MATCH_DESCRIPTOR = SdkFieldDescriptor(SerialKind.String, JsonSerialName("match"))
    val TYPE_DESCRIPTOR = SdkFieldDescriptor(SerialKind.Enum, JsonSerialName("type"))
    // Registration here gives each descriptor the index that the when below compares against, so
    // every descriptor tested there must be listed in this block.
    val OBJ_DESCRIPTOR = SdkObjectDescriptor.build {
        field(ACTION_DESCRIPTOR)
        field(DETECTED_DESCRIPTOR)
        field(MATCH_DESCRIPTOR)
        field(TYPE_DESCRIPTOR)
    }

    deserializer.deserializeStruct(OBJ_DESCRIPTOR) {
        loop@while(true) {
            when (findNextFieldIndex()) {
                // A repeated key overwrites the earlier builder value, so the last occurrence in
                // the object wins.
                ACTION_DESCRIPTOR.index -> builder.action = deserializeString().let{GuardrailSensitiveInformationPolicyAction.fromValue(it)}
                DETECTED_DESCRIPTOR.index -> builder.detected = deserializeBoolean()
                MATCH_DESCRIPTOR.index -> builder.match = deserializeString()
                TYPE_DESCRIPTOR.index -> builder.type = deserializeString().let{GuardrailPiiEntityType.fromValue(it)}
                null -> break@loop
                else -> skipValue()
            }
        }
    }
    return builder.apply {correctErrors()}.build()
}
