/*
 * Wraps a raw JSON byte array in a JsonDeserializer and hands it to
 * deserializeThrottlingExceptionDocument, which does the parsing and building.
 */
package aws.sdk.kotlin.services.bedrockruntime.serde

import aws.sdk.kotlin.services.bedrockruntime.model.ThrottlingException
import aws.smithy.kotlin.runtime.serde.json.JsonDeserializer

fun deserializeThrottlingExceptionPayload(payload: ByteArray): ThrottlingException {
    val deserializer = JsonDeserializer(payload)
    return deserializeThrottlingExceptionDocument(deserializer)
}
