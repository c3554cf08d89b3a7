/*
 * Turns a Deserializer into a finished ModelTimeoutException by reading the message field into a
 * new builder, then correcting and building it. Unlike the error-body reader, it creates its own
 * builder and accepts any Deserializer, so the payload entry point and other callers can share it.
 */
package aws.sdk.kotlin.services.bedrockruntime.serde

import aws.sdk.kotlin.services.bedrockruntime.model.ModelTimeoutException
import aws.smithy.kotlin.runtime.serde.Deserializer
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.deserializeStruct
import aws.smithy.kotlin.runtime.serde.json.JsonSerialName

public fun deserializeModelTimeoutExceptionDocument(deserializer: Deserializer): ModelTimeoutException {
    val builder = ModelTimeoutException.Builder()
    val MESSAGE_DESCRIPTOR = SdkFieldDescriptor(SerialKind.String, JsonSerialName("message"))
    val OBJ_DESCRIPTOR = SdkObjectDescriptor.build {
        field(MESSAGE_DESCRIPTOR)
    }
    deserializer.deserializeStruct(OBJ_DESCRIPTOR) {
            loop@while (true) {
                when (findNextFieldIndex()) {
                    MESSAGE_DESCRIPTOR.index -> builder.message = deserializeString()
                    null -> break@loop
                    else -> skipValue()
                }
            }
        }
    // This runs after the read loop, so the builder is adjusted before build() whether or not
    // message was present.
    builder.correctErrors()
    return builder.build()
}
