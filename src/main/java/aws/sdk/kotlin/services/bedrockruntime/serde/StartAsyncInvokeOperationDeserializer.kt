/*
 * Turns a StartAsyncInvoke HTTP response into a StartAsyncInvokeResponse. Non-success statuses are
 * passed to throwStartAsyncInvokeError, and a successful body is read into a builder by
 * deserializeStartAsyncInvokeOperationBody.
 */
package aws.sdk.kotlin.services.bedrockruntime.serde

import aws.sdk.kotlin.services.bedrockruntime.model.StartAsyncInvokeResponse
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.isSuccess
import aws.smithy.kotlin.runtime.http.operation.HttpDeserializer
import aws.smithy.kotlin.runtime.operation.ExecutionContext

class StartAsyncInvokeOperationDeserializer : HttpDeserializer.NonStreaming<StartAsyncInvokeResponse> {
    override fun deserialize(context: ExecutionContext, call: HttpCall, payload: ByteArray?): StartAsyncInvokeResponse {
        val response = call.response
        // The status check comes before any builder is created, so an error body is handed to the
        // error path instead of being parsed as a response.
        if (!response.status.isSuccess()) throwStartAsyncInvokeError(context, call, payload)
        val builder = StartAsyncInvokeResponse.Builder()
        // A null payload on success yields a response built from an empty builder.
        if (payload != null) {
            deserializeStartAsyncInvokeOperationBody(builder, payload)
        }
        return builder.correctErrors()
            .build()
    }
}
