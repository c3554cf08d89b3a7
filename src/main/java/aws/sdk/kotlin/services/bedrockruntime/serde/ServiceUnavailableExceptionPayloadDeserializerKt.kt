/*
 * Wraps a raw JSON byte array in a JsonDeserializer and returns the exception that
 * deserializeServiceUnavailableExceptionDocument builds from it.
 */
@file:JvmName("ServiceUnavailableExceptionPayloadDeserializerKt")

package aws.sdk.kotlin.services.bedrockruntime.serde

import aws.sdk.kotlin.services.bedrockruntime.model.ServiceUnavailableException
import aws.smithy.kotlin.runtime.serde.json.JsonDeserializer

fun deserializeServiceUnavailableExceptionPayload(payload: ByteArray): ServiceUnavailableException {
    val deserializer = JsonDeserializer(payload)
    return deserializeServiceUnavailableExceptionDocument(deserializer)
}
