/*
 * Reads one JSON object into a ReasoningContentBlockDelta union value and picks the variant from
 * the key it finds. The field descriptors are built on every call and grouped in an object
 * descriptor. deserializeStruct then walks every key, and each recognized key overwrites one
 * nullable result. Keys outside the three members turn the result into SdkUnknown, and their
 * values are skipped. An object that yields no key at all ends in a DeserializationException.
 */
package aws.sdk.kotlin.services.bedrockruntime.serde

import aws.sdk.kotlin.services.bedrockruntime.model.ReasoningContentBlockDelta
import aws.smithy.kotlin.runtime.serde.DeserializationException
import aws.smithy.kotlin.runtime.serde.Deserializer
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.deserializeStruct
import aws.smithy.kotlin.runtime.serde.json.IgnoreKey
import aws.smithy.kotlin.runtime.serde.json.JsonSerialName

public fun deserializeReasoningContentBlockDeltaDocument(deserializer: Deserializer): ReasoningContentBlockDelta {
        // Each matched key overwrites this value, so the last key read wins. For example,
        // {"text":"a","signature":"s"} gives Signature("s").
        var value: ReasoningContentBlockDelta? = null
        val redactedContentDescriptor = SdkFieldDescriptor(SerialKind.Blob, JsonSerialName("redactedContent"))
        val signatureDescriptor = SdkFieldDescriptor(SerialKind.String, JsonSerialName("signature"))
        val textDescriptor = SdkFieldDescriptor(SerialKind.String, JsonSerialName("text"))
        val objDescriptor = SdkObjectDescriptor.build {
            // __type is registered under IgnoreKey, separately from the three member fields.
            trait(IgnoreKey("__type"))

            field(redactedContentDescriptor)
            field(signatureDescriptor)
            field(textDescriptor)
        }

        deserializer.deserializeStruct(objDescriptor) {
            loop@while (true) {
                when (findNextFieldIndex()) {
                    // The Blob kind is read as raw bytes with deserializeByteArray.
                    redactedContentDescriptor.index -> value = ReasoningContentBlockDelta.RedactedContent(deserializeByteArray())
                    signatureDescriptor.index -> value = ReasoningContentBlockDelta.Signature(deserializeString())
                    textDescriptor.index -> value = ReasoningContentBlockDelta.Text(deserializeString())
                    null -> break@loop
                    else -> {
                        value = ReasoningContentBlockDelta.SdkUnknown
                        skipValue()
                    }
                }
            }
        }

        // This is null only when the loop ended before any member key or unknown key was read.
        return value ?: throw DeserializationException("Deserialized union value unexpectedly null: ReasoningContentBlockDelta")
    }
