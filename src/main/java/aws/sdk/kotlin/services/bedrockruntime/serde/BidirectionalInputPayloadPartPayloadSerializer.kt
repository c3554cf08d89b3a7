/*
 * Turns one BidirectionalInputPayloadPart into standalone JSON bytes by running the document
 * serializer on a fresh JsonSerializer.
 */
package aws.sdk.kotlin.services.bedrockruntime.serde

import aws.sdk.kotlin.services.bedrockruntime.model.BidirectionalInputPayloadPart
import aws.smithy.kotlin.runtime.serde.json.JsonSerializer

fun serializeBidirectionalInputPayloadPartPayload(input: BidirectionalInputPayloadPart): ByteArray = JsonSerializer().apply {
    serializeBidirectionalInputPayloadPartDocument(this, input)
}.toByteArray()
