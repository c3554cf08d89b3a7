/*
 * Converts the HTTP response of a GetAsyncInvoke call into a GetAsyncInvokeResponse. A non-success
 * status is handed to throwGetAsyncInvokeError. Otherwise the body bytes are parsed into a
 * builder, which is then corrected and built.
 */
package aws.sdk.kotlin.services.bedrockruntime.serde

import aws.sdk.kotlin.services.bedrockruntime.model.GetAsyncInvokeResponse
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.isSuccess
import aws.smithy.kotlin.runtime.http.operation.HttpDeserializer
import aws.smithy.kotlin.runtime.operation.ExecutionContext

internal class GetAsyncInvokeOperationDeserializer : HttpDeserializer.NonStreaming<GetAsyncInvokeResponse> {
    override fun deserialize(context: ExecutionContext, call: HttpCall, payload: ByteArray?): GetAsyncInvokeResponse {
        if (!call.response.status.isSuccess()) {
            // Throw modeled exceptions
            throwGetAsyncInvokeError(context, call, payload)
        }

        val builder = GetAsyncInvokeResponse.Builder()
        // When there is no body, parsing is skipped, but correctErrors and build still run on the
        // empty builder.
        if (payload != null)
            deserializeGetAsyncInvokeOperationBody(builder, payload)
        builder.correctErrors()

        return builder.build()
    }
}
