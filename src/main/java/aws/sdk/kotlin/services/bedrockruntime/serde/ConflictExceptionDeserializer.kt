/*
 * Turns an HTTP error response into a ConflictException. When the body bytes are present they are
 * parsed for the message; a null payload yields an exception with no fields set from the body.
 */
package aws.sdk.kotlin.services.bedrockruntime.serde

import aws.sdk.kotlin.services.bedrockruntime.model.ConflictException
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.operation.HttpDeserializer
import aws.smithy.kotlin.runtime.operation.ExecutionContext

internal class ConflictExceptionDeserializer : HttpDeserializer.NonStreaming<ConflictException> {
    override fun deserialize(context: ExecutionContext, call: HttpCall, payload: ByteArray?): ConflictException {
        val response = call.response
        val builder = ConflictException.Builder()
        payload?.let { deserializeConflictExceptionError(builder, it) }
        // correctErrors runs even when nothing was parsed, so build always receives a corrected
        // builder.
        builder.correctErrors()
        return builder.build()
    }
}
