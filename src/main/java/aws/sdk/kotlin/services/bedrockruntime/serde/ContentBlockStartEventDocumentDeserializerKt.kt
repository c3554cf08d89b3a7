/*
 * Reads a JSON object describing the start of a content block into a ContentBlockStartEvent,
 * filling a builder field by field while the shared deserializer walks the object's keys. The
 * "start" member is handed to deserializeContentBlockStartDocument on the same deserializer, so
 * that reader consumes the nested object in place.
 */
@file:JvmName("ContentBlockStartEventDocumentDeserializerKt")

package aws.sdk.kotlin.services.bedrockruntime.serde

import aws.sdk.kotlin.services.bedrockruntime.model.ContentBlockStartEvent
import aws.smithy.kotlin.runtime.serde.Deserializer
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.deserializeStruct
import aws.smithy.kotlin.runtime.serde.json.JsonSerialName

internal 
fun deserializeContentBlockStartEventDocument(deserializer: Deserializer): ContentBlockStartEvent {
    val builder = ContentBlockStartEvent.Builder()
    val CONTENTBLOCKINDEX_DESCRIPTOR = SdkFieldDescriptor(SerialKind.Integer, JsonSerialName("contentBlockIndex"))
    val START_DESCRIPTOR = SdkFieldDescriptor(SerialKind.Struct, JsonSerialName("start"))
    val OBJ_DESCRIPTOR = SdkObjectDescriptor.build {
        field(CONTENTBLOCKINDEX_DESCRIPTOR)
        field(START_DESCRIPTOR)
    }
    deserializer.deserializeStruct(OBJ_DESCRIPTOR) {
        loop@while(true) {
            // A null index means the object has no more keys; keys that match no descriptor are
            // skipped, so unknown members do not stop the read.
            when(findNextFieldIndex()) {
                CONTENTBLOCKINDEX_DESCRIPTOR.index -> builder.contentBlockIndex = deserializeInt()
                START_DESCRIPTOR.index -> builder.start = deserializeContentBlockStartDocument(deserializer)
                null -> break@loop
                else -> skipValue()
            }
        }
    }
    builder.correctErrors()
    return builder.build()
}
