/*
 * Parses a whole payload byte array as JSON and decodes it as a BidirectionalOutputPayloadPart.
 */
package aws.sdk.kotlin.services.bedrockruntime.serde

import aws.sdk.kotlin.services.bedrockruntime.model.BidirectionalOutputPayloadPart
import aws.smithy.kotlin.runtime.serde.json.JsonDeserializer

fun deserializeBidirectionalOutputPayloadPartPayload(payload: ByteArray): BidirectionalOutputPayloadPart =
    deserializeBidirectionalOutputPayloadPartDocument(JsonDeserializer(payload))
