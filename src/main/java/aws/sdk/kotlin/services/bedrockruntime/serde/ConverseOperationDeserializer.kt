/*
 * Turns an HTTP response to the Converse operation into a ConverseResponse: error statuses are
 * routed to throwConverseError, which never returns, and success bodies are parsed into a builder.
 */
package aws.sdk.kotlin.services.bedrockruntime.serde

import aws.sdk.kotlin.services.bedrockruntime.model.ConverseResponse
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.isSuccess
import aws.smithy.kotlin.runtime.http.operation.HttpDeserializer
import aws.smithy.kotlin.runtime.operation.ExecutionContext

internal 
class ConverseOperationDeserializer : HttpDeserializer.NonStreaming<ConverseResponse> {
    override fun deserialize(context: ExecutionContext, call: HttpCall, payload: ByteArray?): ConverseResponse {
        val response = call.response
        if (!response.status.isSuccess()) throwConverseError(context, call, payload)
        val builder = ConverseResponse.Builder()
        // A null body is not an error; the response is built with every field left unset.
        if (payload != null) deserializeConverseOperationBody(builder, payload)
        builder.correctErrors()
        return builder.build()
    }
}
