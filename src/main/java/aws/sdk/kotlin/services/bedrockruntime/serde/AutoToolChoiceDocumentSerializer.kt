/*
 * Writes an AutoToolChoice as a structure that has no fields. Its object descriptor registers
 * nothing, so the output is always an empty object.
 */
package aws.sdk.kotlin.services.bedrockruntime.serde

import aws.sdk.kotlin.services.bedrockruntime.model.AutoToolChoice
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.Serializer

fun serializeAutoToolChoiceDocument(serializer: Serializer, input: AutoToolChoice) {
    val OBJ_DESCRIPTOR = SdkObjectDescriptor.build {
    }
    serializer.beginStruct(OBJ_DESCRIPTOR).apply {
        endStruct()
    }
}
