/*
 * Reads one JSON object into a ReasoningContentBlock union, which holds either nested reasoning
 * text or a redacted byte blob. Each key found by findNextFieldIndex replaces the single nullable
 * result. Keys outside the two members give SdkUnknown after their values are skipped. An object
 * that yields no key throws a DeserializationException.
 */
package aws.sdk.kotlin.services.bedrockruntime.serde

import aws.sdk.kotlin.services.bedrockruntime.model.ReasoningContentBlock
import aws.smithy.kotlin.runtime.serde.DeserializationException
import aws.smithy.kotlin.runtime.serde.Deserializer
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.deserializeStruct
import aws.smithy.kotlin.runtime.serde.json.IgnoreKey
import aws.smithy.kotlin.runtime.serde.json.JsonSerialName

public fun deserializeReasoningContentBlockDocument(deserializer: Deserializer): ReasoningContentBlock {
        var value: ReasoningContentBlock? = null
        val reasoningTextDescriptor = SdkFieldDescriptor(SerialKind.Struct, JsonSerialName("reasoningText"))
        val redactedContentDescriptor = SdkFieldDescriptor(SerialKind.Blob, JsonSerialName("redactedContent"))
        val objDescriptor = SdkObjectDescriptor.build {
            trait(IgnoreKey("__type"))

            field(reasoningTextDescriptor)
            field(redactedContentDescriptor)
        }

        deserializer.deserializeStruct(objDescriptor) {
            loop@while (true) {
                when (findNextFieldIndex()) {
                    // deserializeReasoningTextBlockDocument reads the nested object from the same
                    // deserializer, which is positioned at this key's value. It must consume the
                    // whole inner object before the loop asks for the next key.
                    reasoningTextDescriptor.index -> value = ReasoningContentBlock.ReasoningText(deserializeReasoningTextBlockDocument(deserializer))
                    // The Blob kind is read as raw bytes.
                    redactedContentDescriptor.index -> value = ReasoningContentBlock.RedactedContent(deserializeByteArray())
                    null -> break@loop
                    else -> {
                        value = ReasoningContentBlock.SdkUnknown
                        skipValue()
                    }
                }
            }
        }

        return value ?: throw DeserializationException("Deserialized union value unexpectedly null: ReasoningContentBlock")
    }
