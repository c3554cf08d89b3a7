/*
 * Reads a JSON error body into a ModelTimeoutException builder owned by the caller. It sets
 * message in place and returns nothing. The builder is neither corrected nor built here, so
 * finishing it is the caller's job.
 */
package aws.sdk.kotlin.services.bedrockruntime.serde

import aws.sdk.kotlin.services.bedrockruntime.model.ModelTimeoutException
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.deserializeStruct
import aws.smithy.kotlin.runtime.serde.json.JsonDeserializer
import aws.smithy.kotlin.runtime.serde.json.JsonSerialName
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.operation.HttpDeserializer
import aws.smithy.kotlin.runtime.operation.ExecutionContext

internal class ModelTimeoutExceptionDeserializer : HttpDeserializer.NonStreaming<ModelTimeoutException> {
    override fun deserialize(context: ExecutionContext, call: HttpCall, payload: ByteArray?): ModelTimeoutException {
        val builder = ModelTimeoutException.Builder()
        if (payload != null) deserializeModelTimeoutExceptionError(builder, payload)
        builder.correctErrors()
        return builder.build()
    }
}

internal fun deserializeModelTimeoutExceptionError(builder: ModelTimeoutException.Builder, payload: ByteArray) {
    val deserializer = JsonDeserializer(payload)
    val MESSAGE_DESCRIPTOR = SdkFieldDescriptor(SerialKind.String, JsonSerialName("message"))
    val OBJ_DESCRIPTOR = SdkObjectDescriptor.build {
        field(MESSAGE_DESCRIPTOR)
    }
    deserializer.deserializeStruct(OBJ_DESCRIPTOR) {
            loop@while (true) {
                // Only message is kept and other keys are skipped. A null index ends the object,
                // and a body without message leaves the builder unchanged.
                when (findNextFieldIndex()) {
                    MESSAGE_DESCRIPTOR.index -> builder.message = deserializeString()
                    null -> break@loop
                    else -> skipValue()
                }
            }
        }
}
