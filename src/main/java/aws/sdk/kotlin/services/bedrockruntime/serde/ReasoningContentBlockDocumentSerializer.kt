/*
 * Writes a ReasoningContentBlock union as a JSON object that holds exactly one key, for its active
 * variant. The when over the sealed input picks the descriptor. Nested reasoning text goes through
 * serializeReasoningTextBlockDocument, and the redacted bytes are written as a Blob field.
 */
package aws.sdk.kotlin.services.bedrockruntime.serde

import aws.sdk.kotlin.services.bedrockruntime.model.ReasoningContentBlock
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.SerializationException
import aws.smithy.kotlin.runtime.serde.Serializer
import aws.smithy.kotlin.runtime.serde.field
import aws.smithy.kotlin.runtime.serde.json.JsonSerialName
import aws.smithy.kotlin.runtime.serde.serializeStruct

public fun serializeReasoningContentBlockDocument(serializer: Serializer, input: ReasoningContentBlock) {
        val reasoningTextDescriptor = SdkFieldDescriptor(SerialKind.Struct, JsonSerialName("reasoningText"))
        val redactedContentDescriptor = SdkFieldDescriptor(SerialKind.Blob, JsonSerialName("redactedContent"))
        // Unlike the deserializer, this descriptor has no IgnoreKey trait, and nothing here writes
        // a __type key.
        val objDescriptor = SdkObjectDescriptor.build {
            field(reasoningTextDescriptor)
            field(redactedContentDescriptor)
        }
        serializer.serializeStruct(objDescriptor) {
            // SdkUnknown holds no member to write, so that branch throws a SerializationException.
            when (input) {
                is ReasoningContentBlock.ReasoningText -> field(reasoningTextDescriptor, input.value, ::serializeReasoningTextBlockDocument)
                is ReasoningContentBlock.RedactedContent -> field(redactedContentDescriptor, input.value)
                is ReasoningContentBlock.SdkUnknown -> throw SerializationException("Cannot serialize SdkUnknown")
            }
        }
    }
