/*
 * Turns a raw event payload into a ContentBlockStopEvent by parsing it as JSON and delegating to
 * the stop-event document reader.
 */
@file:JvmName("ContentBlockStopEventPayloadDeserializerKt")

package aws.sdk.kotlin.services.bedrockruntime.serde

import aws.sdk.kotlin.services.bedrockruntime.model.ContentBlockStopEvent
import aws.smithy.kotlin.runtime.serde.json.JsonDeserializer

internal 
fun deserializeContentBlockStopEventPayload(payload: ByteArray): ContentBlockStopEvent {
    val deserializer = JsonDeserializer(payload)
    return deserializeContentBlockStopEventDocument(deserializer)
}
