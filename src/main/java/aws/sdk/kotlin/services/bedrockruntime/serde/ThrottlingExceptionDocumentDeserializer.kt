/*
 * Reads a ThrottlingException from a Deserializer passed in by the caller and returns the finished
 * exception, whereas the error helper only fills a builder. It recognises just "message", skips
 * every other member, and calls correctErrors once the object has been fully read.
 */
package aws.sdk.kotlin.services.bedrockruntime.serde

import aws.sdk.kotlin.services.bedrockruntime.model.ThrottlingException
import aws.smithy.kotlin.runtime.serde.Deserializer
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.deserializeStruct
import aws.smithy.kotlin.runtime.serde.json.JsonSerialName

fun deserializeThrottlingExceptionDocument(deserializer: Deserializer): ThrottlingException {
    val builder = ThrottlingException.Builder()
    val messageDescriptor = SdkFieldDescriptor(SerialKind.String, JsonSerialName("message"))
    val objDescriptor = SdkObjectDescriptor.build {
        field(messageDescriptor)
    }
    deserializer.deserializeStruct(objDescriptor) {
        loop@while (true) {
            loopBody@ when (findNextFieldIndex()) {
                messageDescriptor.index -> builder.message = deserializeString()
                null -> break@loop
                else -> skipValue()
            }
        }
    }

    // correctErrors must run after the loop so that it sees every field the body set before build
    // is called.
    builder.correctErrors()
    return builder.build()
}
