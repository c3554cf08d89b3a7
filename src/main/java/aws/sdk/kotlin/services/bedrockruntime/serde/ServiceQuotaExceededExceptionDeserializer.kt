/*
 * Converts an HTTP error response into a ServiceQuotaExceededException. When a body is present,
 * deserializeServiceQuotaExceededExceptionError parses it into the builder.
 */
package aws.sdk.kotlin.services.bedrockruntime.serde

import aws.sdk.kotlin.services.bedrockruntime.model.ServiceQuotaExceededException
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.operation.HttpDeserializer
import aws.smithy.kotlin.runtime.operation.ExecutionContext

class ServiceQuotaExceededExceptionDeserializer : HttpDeserializer.NonStreaming<ServiceQuotaExceededException> {
    override fun deserialize(context: ExecutionContext, call: HttpCall, payload: ByteArray?): ServiceQuotaExceededException {
        val response = call.response
        val builder = ServiceQuotaExceededException.Builder()
        // With a null payload nothing is read from the body, and the exception is still built from
        // the empty builder.
        if (payload != null) {
            deserializeServiceQuotaExceededExceptionError(builder, payload)
        }
        return builder.correctErrors()
            .build()
    }
}
