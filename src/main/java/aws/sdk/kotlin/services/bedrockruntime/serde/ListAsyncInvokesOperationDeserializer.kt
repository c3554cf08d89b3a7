/*
 * Turns a ListAsyncInvokes HTTP response into either a thrown exception or filled response-builder
 * fields. For an error, the payload bytes are first parsed for a restJson1 error code. A typed
 * exception deserializer chosen by that code then reads the same bytes again. For a success, the
 * JSON body's summary list and paging token are copied onto the caller's builder.
 */
package aws.sdk.kotlin.services.bedrockruntime.serde

import aws.sdk.kotlin.services.bedrockruntime.model.BedrockRuntimeException
import aws.sdk.kotlin.services.bedrockruntime.model.ListAsyncInvokesResponse
import aws.smithy.kotlin.runtime.awsprotocol.setAseErrorMetadata
import aws.smithy.kotlin.runtime.awsprotocol.withPayload
import aws.smithy.kotlin.runtime.awsprotocol.json.RestJsonErrorDeserializer
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.operation.ExecutionContext
import aws.smithy.kotlin.runtime.serde.Deserializer
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.deserializeList
import aws.smithy.kotlin.runtime.serde.deserializeStruct
import aws.smithy.kotlin.runtime.serde.json.JsonDeserializer
import aws.smithy.kotlin.runtime.serde.json.JsonSerialName
import aws.smithy.kotlin.runtime.http.isSuccess
import aws.smithy.kotlin.runtime.http.operation.HttpDeserializer

internal class ListAsyncInvokesOperationDeserializer : HttpDeserializer.NonStreaming<ListAsyncInvokesResponse> {
    override fun deserialize(context: ExecutionContext, call: HttpCall, payload: ByteArray?): ListAsyncInvokesResponse {
        if (!call.response.status.isSuccess()) throwListAsyncInvokesError(context, call, payload)
        val builder = ListAsyncInvokesResponse.Builder()
        if (payload != null) deserializeListAsyncInvokesOperationBody(builder, payload)
        builder.correctErrors()
        return builder.build()
    }
}

internal fun throwListAsyncInvokesError(context: ExecutionContext, call: HttpCall, payload: ByteArray?): Nothing {
    // The body has already been read into payload, so the response is rewrapped around those
    // bytes. The per-code deserializers below can then read the body again.
    val wrappedContent = call.response.withPayload(payload)
    val wrappedCall = call.copy(response = wrappedContent)

    // If the body cannot be parsed as an error shape, a generic exception is thrown instead. Its
    // metadata is taken from the response alone, with null error details.
    val errorDetails = try {
        RestJsonErrorDeserializer.deserialize(call.response.headers, payload)
    } catch (ex: Exception) {
        throw BedrockRuntimeException("Failed to parse response as 'restJson1' error", ex).also {
            setAseErrorMetadata(it, wrappedCall.response, null)
        }
    }

    // Only these four codes get typed exceptions. Any other code, including an absent one, falls
    // back to a generic exception carrying the parsed message.
    val exception = when(errorDetails.code) {
        "ThrottlingException" -> ThrottlingExceptionDeserializer().deserialize(context, wrappedCall, payload)
        "AccessDeniedException" -> AccessDeniedExceptionDeserializer().deserialize(context, wrappedCall, payload)
        "InternalServerException" -> InternalServerExceptionDeserializer().deserialize(context, wrappedCall, payload)
        "ValidationException" -> ValidationExceptionDeserializer().deserialize(context, wrappedCall, payload)
        else -> BedrockRuntimeException(errorDetails.message)
    }
    // Metadata is attached after the exception is chosen, so typed and fallback exceptions carry
    // the same response and error details.
    setAseErrorMetadata(exception, wrappedContent, errorDetails)
    throw exception
}

internal fun deserializeListAsyncInvokesOperationBody(builder: ListAsyncInvokesResponse.Builder, payload: ByteArray) {
    val deserializer: Deserializer = JsonDeserializer(payload)
    // Field indexes come from the order of the field calls in the descriptor build below. The when
    // branches match on these indexes.
    val asyncInvokeSummariesDescriptor = SdkFieldDescriptor(SerialKind.List, JsonSerialName("asyncInvokeSummaries"))
    val nextTokenDescriptor = SdkFieldDescriptor(SerialKind.String, JsonSerialName("nextToken"))
    
    val objDescriptor = SdkObjectDescriptor.build {
        field(asyncInvokeSummariesDescriptor)
        field(nextTokenDescriptor)
    }

    deserializer.deserializeStruct(objDescriptor) {
        // The loop ends only when findNextFieldIndex returns null at the end of the object.
        // Unknown fields are skipped rather than failing the parse.
        loop@while(true) {
            when(findNextFieldIndex()) {
                asyncInvokeSummariesDescriptor.index -> {
                    builder.asyncInvokeSummaries = buildList {
                        deserializer.deserializeList(asyncInvokeSummariesDescriptor) {
                            while (hasNextElement()) {
                                // Null list entries are dropped rather than stored. For example,
                                // [a, null, b] yields a two-element list [a, b].
                                val el0 = if (nextHasValue()) {
                                    deserializeAsyncInvokeSummaryDocument(deserializer)
                                } else {
                                    deserializeNull()
                                    continue
                                }
                                add(el0)
                            }
                        }
                    }
                }
                // The serializer sends this value back as the nextToken query parameter when the
                // caller requests the following page.
                nextTokenDescriptor.index -> builder.nextToken = deserializeString()
                null -> break@loop
                else -> skipValue()
            }
        }
    }
}
