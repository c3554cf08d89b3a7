/*
 * Builds the HTTP request for the bidirectional-stream invocation as a POST to
 * model/{modelId}/invoke-with-bidirectional-stream. The body comes from the operation body
 * serializer, and a JSON content type is added when a body is present.
 */
package aws.sdk.kotlin.services.bedrockruntime.serde

import aws.sdk.kotlin.services.bedrockruntime.model.InvokeModelWithBidirectionalStreamRequest
import aws.smithy.kotlin.runtime.http.HttpBody
import aws.smithy.kotlin.runtime.http.HttpMethod
import aws.smithy.kotlin.runtime.http.operation.HttpSerializer
import aws.smithy.kotlin.runtime.http.request.HttpRequestBuilder
import aws.smithy.kotlin.runtime.http.request.url
import aws.smithy.kotlin.runtime.operation.ExecutionContext
import aws.smithy.kotlin.runtime.text.encoding.PercentEncoding

internal class InvokeModelWithBidirectionalStreamOperationSerializer : HttpSerializer.Streaming<InvokeModelWithBidirectionalStreamRequest> {
    override suspend fun serialize(context: ExecutionContext, input: InvokeModelWithBidirectionalStreamRequest): HttpRequestBuilder {
        val builder = HttpRequestBuilder()
        builder.method = HttpMethod.POST
        builder.url {
            // modelId fills a required path label, so a null value fails with
            // IllegalArgumentException before any path segment is added.
            require(input.modelId != null) { "modelId is bound to the URI and must not be null" }
            path.encodedSegments {
                add(PercentEncoding.Path.encode("model"))
                // The model id is encoded with label encoding as one segment, while the fixed
                // segments use path encoding.
                add(PercentEncoding.SmithyLabel.encode(input.modelId))
                add(PercentEncoding.Path.encode("invoke-with-bidirectional-stream"))
            }
        }
        builder.body = serializeInvokeModelWithBidirectionalStreamOperationBody(context, input)
        if (builder.body !is HttpBody.Empty) {
            // setMissing leaves any Content-Type that is already present unchanged.
            builder.headers.setMissing("Content-Type", "application/json")
        }
        return builder
    }
}
