/*
 * Converts each decoded event-stream Message into a typed output event or a thrown exception. It
 * acts as a FlowCollector adapter between the frame decoder and the caller's collector. The
 * message-type classification picks the branch. Events are forwarded downstream and modeled
 * exceptions are deserialized and thrown. Protocol errors and unknown message types end collection
 * with an exception.
 */
package aws.sdk.kotlin.services.bedrockruntime.serde

import aws.sdk.kotlin.services.bedrockruntime.model.BedrockRuntimeException
import aws.sdk.kotlin.services.bedrockruntime.model.InvokeModelWithBidirectionalStreamOutput
import aws.smithy.kotlin.runtime.ClientException
import aws.smithy.kotlin.runtime.awsprotocol.eventstream.Message
import aws.smithy.kotlin.runtime.awsprotocol.eventstream.MessageType
import aws.smithy.kotlin.runtime.awsprotocol.eventstream.type

import kotlinx.coroutines.flow.FlowCollector

internal class InvokeModelWithBidirectionalStreamEventCollector<T>(private val thisUnsafeFlow: FlowCollector<InvokeModelWithBidirectionalStreamOutput>) :
    FlowCollector<T> {
    override suspend fun emit(value: T) {
        // T only satisfies the FlowCollector signature, and every emitted value is cast to
        // Message.
        val message = value as Message
        // Throwing from emit propagates out of the surrounding collect, so any exception or error
        // message ends the stream for the caller.
        when (val eventType = message.type()) {
            is MessageType.Event -> {
                // Only "chunk" payloads are deserialized. Any other event shape becomes SdkUnknown
                // instead of failing, so unrecognized event kinds do not stop the stream.
                val event = when (eventType.shapeType) {
                    "chunk" -> {
                        val deserializedPayload = deserializeBidirectionalOutputPayloadPartPayload(message.payload)
                        InvokeModelWithBidirectionalStreamOutput.Chunk(deserializedPayload)
                    }
                    else -> InvokeModelWithBidirectionalStreamOutput.SdkUnknown
                }
                // Emission suspends until the downstream collector has handled the event.
                thisUnsafeFlow.emit(event)
            }
            is MessageType.Exception -> when (eventType.shapeType) {
                "throttlingException" -> throw deserializeThrottlingExceptionPayload(message.payload)
                "modelTimeoutException" -> throw deserializeModelTimeoutExceptionPayload(message.payload)
                "serviceUnavailableException" -> throw deserializeServiceUnavailableExceptionPayload(message.payload)
                "modelStreamErrorException" -> throw deserializeModelStreamErrorExceptionPayload(message.payload)
                "validationException" -> throw deserializeValidationExceptionPayload(message.payload)
                "internalServerException" -> throw deserializeInternalServerExceptionPayload(message.payload)
                else -> throw BedrockRuntimeException("error processing event stream, unrecognized errorType: ${eventType.shapeType}")
            }
            is MessageType.Error -> throw BedrockRuntimeException("error processing event stream: errorCode=${eventType.errorCode}; message=${eventType.message}")
            is MessageType.SdkUnknown -> throw ClientException("unrecognized event stream message `:message-type`: ${eventType.messageType}")
        }
    }
}
