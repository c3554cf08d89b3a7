/*
 * Converts an HTTP error response into a ServiceUnavailableException. A present body is parsed
 * into the builder by deserializeServiceUnavailableExceptionError before the exception is built.
 */
package aws.sdk.kotlin.services.bedrockruntime.serde

import aws.sdk.kotlin.services.bedrockruntime.model.ServiceUnavailableException
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.operation.HttpDeserializer
import aws.smithy.kotlin.runtime.operation.ExecutionContext

class ServiceUnavailableExceptionDeserializer : HttpDeserializer.NonStreaming<ServiceUnavailableException> {
    override fun deserialize(context: ExecutionContext, call: HttpCall, payload: ByteArray?): ServiceUnavailableException {
        val response = call.response
        val builder = ServiceUnavailableException.Builder()
        // A null payload skips parsing entirely, and the result is built from a builder with no
        // fields read from the body.
        if (payload != null) {
            deserializeServiceUnavailableExceptionError(builder, payload)
        }
        return builder.correctErrors()
            .build()
    }
}
