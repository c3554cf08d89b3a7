/*
 * Writes a ReasoningTextBlock as a JSON object: text first, then signature only when it is set.
 */
package aws.sdk.kotlin.services.bedrockruntime.serde

import aws.sdk.kotlin.services.bedrockruntime.model.ReasoningTextBlock
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.Serializer
import aws.smithy.kotlin.runtime.serde.json.JsonSerialName
import aws.smithy.kotlin.runtime.serde.serializeStruct

public fun serializeReasoningTextBlockDocument(serializer: Serializer, input: ReasoningTextBlock) {
        val signatureDescriptor = SdkFieldDescriptor(SerialKind.String, JsonSerialName("signature"))
        val textDescriptor = SdkFieldDescriptor(SerialKind.String, JsonSerialName("text"))
        val objDescriptor = SdkObjectDescriptor.build {
            field(signatureDescriptor)
            field(textDescriptor)
        }
        serializer.serializeStruct(objDescriptor) {
            // text is always written, even though the descriptors list signature first; the fields
            // are written in the order of these calls.
            field(textDescriptor, input.text)
            // A null signature leaves the key out instead of writing a JSON null.
            input.signature?.let { field(signatureDescriptor, it) }
        }
    }
