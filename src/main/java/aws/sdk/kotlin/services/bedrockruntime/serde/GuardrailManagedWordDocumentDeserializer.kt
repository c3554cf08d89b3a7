/*
 * Reads a JSON object into a GuardrailManagedWord, covering "action", "detected", "match" and
 * "type". It follows the same field loop as the custom-word reader and adds the "type" field. Both
 * enum fields arrive as strings and are converted through their fromValue functions. Unrecognized
 * fields are skipped, and the builder is built once the object ends.
 */
package aws.sdk.kotlin.services.bedrockruntime.serde

import aws.sdk.kotlin.services.bedrockruntime.model.GuardrailManagedWord
import aws.sdk.kotlin.services.bedrockruntime.model.GuardrailManagedWordType
import aws.sdk.kotlin.services.bedrockruntime.model.GuardrailWordPolicyAction
import aws.smithy.kotlin.runtime.serde.Deserializer
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.deserializeStruct
import aws.smithy.kotlin.runtime.serde.json.JsonSerialName

internal fun deserializeGuardrailManagedWordDocument(deserializer: Deserializer): GuardrailManagedWord {
    val builder = GuardrailManagedWord.Builder()
    val actionDescriptor = SdkFieldDescriptor(SerialKind.Enum, JsonSerialName("action"))
    val detectedDescriptor = SdkFieldDescriptor(SerialKind.Boolean, JsonSerialName("detected"))
    val matchDescriptor = SdkFieldDescriptor(SerialKind.String, JsonSerialName("match"))
    val typeDescriptor = SdkFieldDescriptor(SerialKind.Enum, JsonSerialName("type"))
    val descriptor = SdkObjectDescriptor.build {
        field(actionDescriptor)
        field(detectedDescriptor)
        field(matchDescriptor)
        field(typeDescriptor)
    }

    deserializer.deserializeStruct(descriptor) {
        loop@while (true) {
            when (findNextFieldIndex()) {
                actionDescriptor.index -> builder.action = GuardrailWordPolicyAction.fromValue(deserializeString())
                detectedDescriptor.index -> builder.detected = deserializeBoolean()
                matchDescriptor.index -> builder.match = deserializeString()
                // Type is read as a plain string and mapped with
                // GuardrailManagedWordType.fromValue. Any string the enum does not list is
                // therefore handled by that function, not by this loop.
                typeDescriptor.index -> builder.type = GuardrailManagedWordType.fromValue(deserializeString())
                null -> break@loop
                else -> skipValue()
            }
        }
    }
    builder.correctErrors()
    return builder.build()
}
