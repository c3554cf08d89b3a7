/*
 * Reads a JSON object into a GuardrailCustomWord. It registers field descriptors for "action",
 * "detected" and "match", then asks the deserializer for fields one at a time and stores each
 * value into a builder. Fields may arrive in any order, unknown ones are skipped, and the builder
 * is built only after the object is exhausted.
 */
package aws.sdk.kotlin.services.bedrockruntime.serde

import aws.sdk.kotlin.services.bedrockruntime.model.GuardrailCustomWord
import aws.sdk.kotlin.services.bedrockruntime.model.GuardrailWordPolicyAction
import aws.smithy.kotlin.runtime.serde.Deserializer
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.deserializeStruct
import aws.smithy.kotlin.runtime.serde.json.JsonSerialName

internal fun deserializeGuardrailCustomWordDocument(deserializer: Deserializer): GuardrailCustomWord {
    val builder = GuardrailCustomWord.Builder()
    val actionDescriptor = SdkFieldDescriptor(SerialKind.Enum, JsonSerialName("action"))
    val detectedDescriptor = SdkFieldDescriptor(SerialKind.Boolean, JsonSerialName("detected"))
    val matchDescriptor = SdkFieldDescriptor(SerialKind.String, JsonSerialName("match"))
    val descriptor = SdkObjectDescriptor.build {
        field(actionDescriptor)
        field(detectedDescriptor)
        field(matchDescriptor)
    }

    deserializer.deserializeStruct(descriptor) {
        // The loop runs until findNextFieldIndex returns null, which means the object has closed.
        // A JSON field such as "extra" matches no descriptor, so it falls to the else branch and
        // its value is skipped, letting parsing continue with the next field.
        loop@while (true) {
            when (findNextFieldIndex()) {
                actionDescriptor.index -> builder.action = GuardrailWordPolicyAction.fromValue(deserializeString())
                detectedDescriptor.index -> builder.detected = deserializeBoolean()
                matchDescriptor.index -> builder.match = deserializeString()
                null -> break@loop
                else -> skipValue()
            }
        }
    }
    builder.correctErrors()
    return builder.build()
}
