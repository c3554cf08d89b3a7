/*
 * Builds and returns a ServiceUnavailableException from a JSON object read through a Deserializer
 * supplied by the caller. Unlike deserializeServiceUnavailableExceptionError, it creates its own
 * builder and does not take a byte array.
 */
@file:JvmName("ServiceUnavailableExceptionDocumentDeserializerKt")

package aws.sdk.kotlin.services.bedrockruntime.serde

import aws.sdk.kotlin.services.bedrockruntime.model.ServiceUnavailableException
import aws.smithy.kotlin.runtime.serde.Deserializer
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.deserializeStruct
import aws.smithy.kotlin.runtime.serde.json.JsonSerialName

fun deserializeServiceUnavailableExceptionDocument(deserializer: Deserializer): ServiceUnavailableException {
    // The builder is local to this function, so only the fields read below reach the returned
    // exception.
    val builder = ServiceUnavailableException.Builder()
    val messageDescriptor = SdkFieldDescriptor(SerialKind.String, JsonSerialName("message"))
    val objDescriptor = SdkObjectDescriptor.build {
            field(messageDescriptor)
        }
    deserializer.deserializeStruct(objDescriptor) {
        loop@while (true) {
            when (findNextFieldIndex()) {
                // Only "message" is kept. Skipping other values keeps the deserializer positioned
                // at the next key.
                messageDescriptor.index -> builder.message = deserializeString()
                null -> break@loop
                else -> skipValue()
            }
        }
    }

    // correctErrors runs before build on whatever the loop set.
    return builder.correctErrors()
        .build()
}
