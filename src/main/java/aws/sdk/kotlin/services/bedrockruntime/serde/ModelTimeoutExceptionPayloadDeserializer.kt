/*
 * Parses a raw JSON byte array into a ModelTimeoutException by wrapping it in a JsonDeserializer
 * and passing it to the document reader.
 */
package aws.sdk.kotlin.services.bedrockruntime.serde

import aws.sdk.kotlin.services.bedrockruntime.model.ModelTimeoutException
import aws.smithy.kotlin.runtime.serde.json.JsonDeserializer

public fun deserializeModelTimeoutExceptionPayload(payload: ByteArray): ModelTimeoutException {
    val deserializer = JsonDeserializer(payload)
    return deserializeModelTimeoutExceptionDocument(deserializer)
}
