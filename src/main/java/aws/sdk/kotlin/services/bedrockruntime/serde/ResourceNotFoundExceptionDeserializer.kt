/*
 * Builds a ResourceNotFoundException from the body of an HTTP error response for a non-streaming
 * operation.
 */
package aws.sdk.kotlin.services.bedrockruntime.serde

import aws.sdk.kotlin.services.bedrockruntime.model.ResourceNotFoundException
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.operation.HttpDeserializer
import aws.smithy.kotlin.runtime.operation.ExecutionContext

public class ResourceNotFoundExceptionDeserializer : HttpDeserializer.NonStreaming<ResourceNotFoundException> {
        override fun deserialize(context: ExecutionContext, call: HttpCall, payload: ByteArray?): ResourceNotFoundException {
            call.response
            // The error parser fills this builder in place from the raw payload bytes.
            val builder = ResourceNotFoundException.Builder()

            // With no body, the builder stays empty but is still corrected and built, so a
            // ResourceNotFoundException is returned either way.
            if (payload != null) deserializeResourceNotFoundExceptionError(builder, payload)

            builder.correctErrors()
            return builder.build()
        }
    }
