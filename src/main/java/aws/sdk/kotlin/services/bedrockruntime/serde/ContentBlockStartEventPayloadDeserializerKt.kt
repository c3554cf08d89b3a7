/*
 * Wraps a raw event payload in a JSON deserializer and reads it as a content-block-start event
 * through the document reader.
 */
@file:JvmName("ContentBlockStartEventPayloadDeserializerKt")

package aws.sdk.kotlin.services.bedrockruntime.serde

import aws.sdk.kotlin.services.bedrockruntime.model.ContentBlockStartEvent
import aws.smithy.kotlin.runtime.serde.json.JsonDeserializer

internal 
fun deserializeContentBlockStartEventPayload(payload: ByteArray): ContentBlockStartEvent {
    val deserializer = JsonDeserializer(payload)
    return deserializeContentBlockStartEventDocument(deserializer)
}
