/*
 * Parses a raw event payload as JSON and hands it to the MessageStartEvent document reader, which
 * does all the field handling.
 */
package aws.sdk.kotlin.services.bedrockruntime.serde

import aws.sdk.kotlin.services.bedrockruntime.model.MessageStartEvent
import aws.smithy.kotlin.runtime.serde.Deserializer
import aws.smithy.kotlin.runtime.serde.json.JsonDeserializer

fun deserializeMessageStartEventPayload(payload: ByteArray): MessageStartEvent {
    val deserializer: Deserializer = JsonDeserializer(payload)
    return deserializeMessageStartEventDocument(deserializer)
}
