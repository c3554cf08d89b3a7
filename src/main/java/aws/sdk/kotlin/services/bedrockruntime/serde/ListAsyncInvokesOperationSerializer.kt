/*
 * Builds the GET request for ListAsyncInvokes. The path is fixed, every filter and paging input
 * travels as a query parameter, and no body is set.
 */
package aws.sdk.kotlin.services.bedrockruntime.serde

import aws.sdk.kotlin.services.bedrockruntime.model.ListAsyncInvokesRequest
import aws.smithy.kotlin.runtime.http.HttpMethod
import aws.smithy.kotlin.runtime.http.operation.HttpSerializer
import aws.smithy.kotlin.runtime.http.request.HttpRequestBuilder
import aws.smithy.kotlin.runtime.operation.ExecutionContext
import aws.smithy.kotlin.runtime.text.encoding.PercentEncoding
import aws.smithy.kotlin.runtime.time.TimestampFormat

class ListAsyncInvokesOperationSerializer: HttpSerializer.NonStreaming<ListAsyncInvokesRequest> {
    override fun serialize(context: ExecutionContext, input: ListAsyncInvokesRequest): HttpRequestBuilder {
        val builder = HttpRequestBuilder()
        builder.method = HttpMethod.GET
        builder.url.path.encoded = "/async-invoke"

        // Each input is added only when non-null, so unset filters are left out of the query
        // instead of being sent empty. Enums are sent by their wire value and timestamps as ISO
        // 8601 text.
        builder.url.parameters.decodedParameters(PercentEncoding.SmithyLabel) {
            // The count is written through a string template, so maxResults 10 becomes the text
            // "10".
            input.maxResults?.let { add("maxResults", "$it") }
            input.nextToken?.let { add("nextToken", it) }
            input.sortBy?.let { add("sortBy", "${it.value}") }
            input.sortOrder?.let { add("sortOrder", "${it.value}") }
            input.statusEquals?.let { add("statusEquals", "${it.value}") }
            input.submitTimeAfter?.let { add("submitTimeAfter", it.format(TimestampFormat.ISO_8601)) }
            input.submitTimeBefore?.let { add("submitTimeBefore", it.format(TimestampFormat.ISO_8601)) }
        }
        return builder
    }
}
