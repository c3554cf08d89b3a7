/*
 * Reads a PromptRouterTrace from a JSON object, keeping only invokedModelId and skipping the value
 * of any other key. The loop asks findNextFieldIndex for each key in turn and stops on null at the
 * end of the object. The builder is then corrected and built.
 */
package aws.sdk.kotlin.services.bedrockruntime.serde

import aws.sdk.kotlin.services.bedrockruntime.model.PromptRouterTrace
import aws.smithy.kotlin.runtime.serde.Deserializer
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.deserializeStruct
import aws.smithy.kotlin.runtime.serde.json.JsonSerialName

public fun deserializePromptRouterTraceDocument(deserializer: Deserializer): PromptRouterTrace {
    val builder = PromptRouterTrace.Builder()
    val INVOKEDMODELID_DESCRIPTOR = SdkFieldDescriptor(SerialKind.String, JsonSerialName("invokedModelId"))
    val OBJ_DESCRIPTOR = SdkObjectDescriptor.build {
        field(INVOKEDMODELID_DESCRIPTOR)
    }
    deserializer.deserializeStruct(OBJ_DESCRIPTOR) {
            loop@while (true) {
                when (findNextFieldIndex()) {
                    // If invokedModelId appears more than once, each occurrence overwrites the one
                    // before, so the last one wins.
                    INVOKEDMODELID_DESCRIPTOR.index -> builder.invokedModelId = deserializeString()
                    null -> break@loop
                    else -> skipValue()
                }
            }
        }
    builder.correctErrors()
    return builder.build()
}
