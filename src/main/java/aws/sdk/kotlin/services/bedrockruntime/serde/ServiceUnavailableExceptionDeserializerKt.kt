/*
 * Fills a ServiceUnavailableException builder that the caller owns from a JSON error body.
 * "message" is the only key it keeps.
 */
@file:JvmName("ServiceUnavailableExceptionDeserializerKt")

package aws.sdk.kotlin.services.bedrockruntime.serde

import aws.sdk.kotlin.services.bedrockruntime.model.ServiceUnavailableException
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.deserializeStruct
import aws.smithy.kotlin.runtime.serde.json.JsonDeserializer
import aws.smithy.kotlin.runtime.serde.json.JsonSerialName

internal fun deserializeServiceUnavailableExceptionError(builder: ServiceUnavailableException.Builder, payload: ByteArray) {
    // This function creates its own JsonDeserializer from the byte array. That is the difference
    // from deserializeServiceUnavailableExceptionDocument, which takes a Deserializer from its
    // caller.
    val deserializer = JsonDeserializer(payload)
    val messageDescriptor = SdkFieldDescriptor(SerialKind.String, JsonSerialName("message"))
    val objDescriptor = SdkObjectDescriptor.build {
            field(messageDescriptor)
        }
    deserializer.deserializeStruct(objDescriptor) {
        loop@while (true) {
            // A "message" key maps to messageDescriptor.index and is read as a string. Null ends
            // the loop at the close of the object, and any other index has its value skipped.
            when (findNextFieldIndex()) {
                messageDescriptor.index -> builder.message = deserializeString()
                null -> break@loop
                else -> skipValue()
            }
        }
    }
}
