/*
 * Turns the HTTP response of the bidirectional-stream invocation into either a thrown service
 * exception or a flow of decoded output events. The error path parses the restJson1 error envelope
 * once to get a code. It then hands the same buffered payload to the matching exception
 * deserializer and attaches error metadata before throwing. The success path wraps the body's
 * decoded event-stream frames in a cold Flow. Collecting that flow passes each frame through
 * InvokeModelWithBidirectionalStreamEventCollector.
 */
package aws.sdk.kotlin.services.bedrockruntime.serde

import aws.sdk.kotlin.services.bedrockruntime.model.BedrockRuntimeException
import aws.sdk.kotlin.services.bedrockruntime.model.InvokeModelWithBidirectionalStreamOutput
import aws.sdk.kotlin.services.bedrockruntime.model.InvokeModelWithBidirectionalStreamResponse
import aws.smithy.kotlin.runtime.awsprotocol.setAseErrorMetadata
import aws.smithy.kotlin.runtime.awsprotocol.withPayload
import aws.smithy.kotlin.runtime.awsprotocol.eventstream.decodeFrames
import aws.smithy.kotlin.runtime.awsprotocol.json.RestJsonErrorDeserializer
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.toSdkByteReadChannel
import aws.smithy.kotlin.runtime.operation.ExecutionContext

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import aws.smithy.kotlin.runtime.http.isSuccess
import aws.smithy.kotlin.runtime.http.operation.HttpDeserializer
import aws.smithy.kotlin.runtime.http.readAll

internal class InvokeModelWithBidirectionalStreamOperationDeserializer : HttpDeserializer.Streaming<InvokeModelWithBidirectionalStreamResponse> {
    override suspend fun deserialize(context: ExecutionContext, call: HttpCall): InvokeModelWithBidirectionalStreamResponse {
        if (!call.response.status.isSuccess()) throwInvokeModelWithBidirectionalStreamError(context, call, call.response.body.readAll())
        val builder = InvokeModelWithBidirectionalStreamResponse.Builder()
        deserializeInvokeModelWithBidirectionalStreamOperationBody(builder, call)
        builder.correctErrors()
        return builder.build()
    }
}

internal fun throwInvokeModelWithBidirectionalStreamError(context: ExecutionContext, call: HttpCall, payload: ByteArray?): Nothing {
    // Rebuilds the response around the buffered payload bytes so that every exception deserializer
    // reads the same bytes through wrappedCall.
    val wrappedResponse = call.response.withPayload(payload)
    val wrappedCall = call.copy(response = wrappedResponse)

    val errorDetails = try {
        RestJsonErrorDeserializer.deserialize(call.response.headers, payload)
    } catch (ex: Exception) {
        throw BedrockRuntimeException("Failed to parse response as 'restJson1' error", ex).also {
            setAseErrorMetadata(it, wrappedCall.response, null)
        }
    }

    // The parsed code picks the deserializer, so a code of "ThrottlingException" yields the
    // throttling deserializer's exception. Any code not listed, including a missing one, falls to
    // a plain BedrockRuntimeException built from the parsed message.
    val builder = when (errorDetails.code) {
        "ServiceQuotaExceededException" -> ServiceQuotaExceededExceptionDeserializer().deserialize(context, wrappedCall, payload)
        "ServiceUnavailableException" -> ServiceUnavailableExceptionDeserializer().deserialize(context, wrappedCall, payload)
        "ThrottlingException" -> ThrottlingExceptionDeserializer().deserialize(context, wrappedCall, payload)
        "AccessDeniedException" -> AccessDeniedExceptionDeserializer().deserialize(context, wrappedCall, payload)
        "InternalServerException" -> InternalServerExceptionDeserializer().deserialize(context, wrappedCall, payload)
        "ModelTimeoutException" -> ModelTimeoutExceptionDeserializer().deserialize(context, wrappedCall, payload)
        "ModelErrorException" -> ModelErrorExceptionDeserializer().deserialize(context, wrappedCall, payload)
        "ValidationException" -> ValidationExceptionDeserializer().deserialize(context, wrappedCall, payload)
        "ModelNotReadyException" -> ModelNotReadyExceptionDeserializer().deserialize(context, wrappedCall, payload)
        "ResourceNotFoundException" -> ResourceNotFoundExceptionDeserializer().deserialize(context, wrappedCall, payload)
        "ModelStreamErrorException" -> ModelStreamErrorExceptionDeserializer().deserialize(context, wrappedCall, payload)
        else -> BedrockRuntimeException(errorDetails.message)
    }
    // Metadata is attached to whichever exception was chosen, using the wrapped response and the
    // parsed details, just before it is thrown.
    setAseErrorMetadata(builder, wrappedResponse, errorDetails)
    throw builder
}

internal suspend fun deserializeInvokeModelWithBidirectionalStreamOperationBody(builder: InvokeModelWithBidirectionalStreamResponse.Builder, call: HttpCall)  {
    // When the body yields no channel, the function returns early and builder.body stays unset.
    val payload = call.response.body.toSdkByteReadChannel(call) ?: return

    val messages = decodeFrames(payload)
    // Maps each decoded event stream message to an output event as it is collected
    val flow = object : Flow<InvokeModelWithBidirectionalStreamOutput> {
        override suspend fun collect(collector: FlowCollector<InvokeModelWithBidirectionalStreamOutput>) {
            // Each collect call collects the decoded messages again, and the wrapper converts
            // every Message before forwarding it to the caller's collector.
            messages.collect(InvokeModelWithBidirectionalStreamEventCollector(collector))
        }
    }
    builder.body = flow
}
