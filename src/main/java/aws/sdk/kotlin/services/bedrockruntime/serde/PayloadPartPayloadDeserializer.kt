/*
 * Wraps raw JSON bytes in a JsonDeserializer and hands them to the PayloadPart document reader,
 * returning its result.
 */
package aws.sdk.kotlin.services.bedrockruntime.serde

import aws.sdk.kotlin.services.bedrockruntime.model.PayloadPart
import aws.smithy.kotlin.runtime.serde.json.JsonDeserializer

public fun deserializePayloadPartPayload(payload: ByteArray): PayloadPart {
    val deserializer = JsonDeserializer(payload)
    return deserializePayloadPartDocument(deserializer)
}
