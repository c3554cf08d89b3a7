/*
 * Reads a JSON object into a ReasoningTextBlock through its Builder, setting text and signature
 * from the keys present. Keys are consumed in whatever order they arrive, and unrecognized keys
 * are skipped without error. A repeated key keeps its last value. After the loop, the builder goes
 * through correctErrors and then build.
 */
package aws.sdk.kotlin.services.bedrockruntime.serde

import aws.sdk.kotlin.services.bedrockruntime.model.ReasoningTextBlock
import aws.smithy.kotlin.runtime.serde.Deserializer
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.deserializeStruct
import aws.smithy.kotlin.runtime.serde.json.JsonSerialName

public fun deserializeReasoningTextBlockDocument(deserializer: Deserializer): ReasoningTextBlock {
        val builder = ReasoningTextBlock.Builder()
        val signatureDescriptor = SdkFieldDescriptor(SerialKind.String, JsonSerialName("signature"))
        val textDescriptor = SdkFieldDescriptor(SerialKind.String, JsonSerialName("text"))
        val objDescriptor = SdkObjectDescriptor.build {
            field(signatureDescriptor)
            field(textDescriptor)
        }

        deserializer.deserializeStruct(objDescriptor) {
            loop@while (true) {
                when (findNextFieldIndex()) {
                    signatureDescriptor.index -> builder.signature = deserializeString()
                    textDescriptor.index -> builder.text = deserializeString()
                    null -> break@loop
                    else -> skipValue()
                }
            }
        }

        // This runs after every key is consumed, so the builder it sees may lack text or signature
        // if the object left them out.
        builder.correctErrors()
        return builder.build()
    }
