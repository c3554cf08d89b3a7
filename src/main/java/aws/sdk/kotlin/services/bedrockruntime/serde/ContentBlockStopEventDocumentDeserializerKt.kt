/*
 * Reads a JSON object marking the end of a content block into a ContentBlockStopEvent, keeping
 * only its contentBlockIndex integer.
 */
@file:JvmName("ContentBlockStopEventDocumentDeserializerKt")

package aws.sdk.kotlin.services.bedrockruntime.serde

import aws.sdk.kotlin.services.bedrockruntime.model.ContentBlockStopEvent
import aws.smithy.kotlin.runtime.serde.Deserializer
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.deserializeStruct
import aws.smithy.kotlin.runtime.serde.json.JsonSerialName

internal 
fun deserializeContentBlockStopEventDocument(deserializer: Deserializer): ContentBlockStopEvent {
    val builder = ContentBlockStopEvent.Builder()
    val CONTENTBLOCKINDEX_DESCRIPTOR = SdkFieldDescriptor(SerialKind.Integer, JsonSerialName("contentBlockIndex"))
    val OBJ_DESCRIPTOR = SdkObjectDescriptor.build {
        field(CONTENTBLOCKINDEX_DESCRIPTOR)
    }
    deserializer.deserializeStruct(OBJ_DESCRIPTOR) {
        loop@while(true) {
            // Loops until findNextFieldIndex returns null at the end of the object; any key other
            // than contentBlockIndex is skipped, so an object without it leaves the builder's
            // index unset.
            when(findNextFieldIndex()) {
                CONTENTBLOCKINDEX_DESCRIPTOR.index -> builder.contentBlockIndex = deserializeInt()
                null -> break@loop
                else -> skipValue()
            }
        }
    }
    // Runs only after the whole object is consumed, just before build.
    builder.correctErrors()
    return builder.build()
}
