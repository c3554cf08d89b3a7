/*
 * Handles both sides of a Converse reply. throwConverseError reads the error code from headers and
 * body, picks the matching exception deserializer, and always throws.
 * deserializeConverseOperationBody fills a caller-owned ConverseResponse.Builder from the JSON
 * body, delegating each nested object to its own document reader on the shared deserializer.
 * ConverseOperationDeserializer calls the first on failure statuses and the second otherwise.
 */
@file:JvmName("ConverseOperationDeserializerKt")

package aws.sdk.kotlin.services.bedrockruntime.serde

import aws.sdk.kotlin.services.bedrockruntime.model.BedrockRuntimeException
import aws.sdk.kotlin.services.bedrockruntime.model.ConverseResponse
import aws.sdk.kotlin.services.bedrockruntime.model.StopReason
import aws.smithy.kotlin.runtime.awsprotocol.ErrorDetails
import aws.smithy.kotlin.runtime.awsprotocol.setAseErrorMetadata
import aws.smithy.kotlin.runtime.awsprotocol.withPayload
import aws.smithy.kotlin.runtime.awsprotocol.json.RestJsonErrorDeserializer
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.operation.ExecutionContext
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.deserializeStruct
import aws.smithy.kotlin.runtime.serde.json.JsonDeserializer
import aws.smithy.kotlin.runtime.serde.json.JsonSerialName

internal 
fun throwConverseError(context: ExecutionContext, call: HttpCall, payload: ByteArray?): Nothing {
    // The payload is attached to a copy of the call so the exception deserializers below, and the
    // metadata setter, can read the body from the response.
    val wrappedResponse = call.response.withPayload(payload)
    val wrappedCall = call.copy(response = wrappedResponse)
    val errorDetails: ErrorDetails = try {
        RestJsonErrorDeserializer.deserialize(call.response.headers, payload)
    } catch (ex: Exception) {
        throw BedrockRuntimeException("Failed to parse response as 'restJson1' error", ex)
            .also { setAseErrorMetadata(it, wrappedCall.response, null) }
    }
    // Each known code, e.g. "ThrottlingException", is built by its own deserializer from the
    // wrapped call; any other code falls back to a generic exception carrying only the parsed
    // message. Error metadata is attached to whichever exception results before it is thrown.
    throw when (errorDetails.code) {
        "ModelErrorException" -> ModelErrorExceptionDeserializer().deserialize(context, wrappedCall, payload)
        "ModelNotReadyException" -> ModelNotReadyExceptionDeserializer().deserialize(context, wrappedCall, payload)
        "InternalServerException" -> InternalServerExceptionDeserializer().deserialize(context, wrappedCall, payload)
        "ValidationException" -> ValidationExceptionDeserializer().deserialize(context, wrappedCall, payload)
        "ServiceUnavailableException" -> ServiceUnavailableExceptionDeserializer().deserialize(context, wrappedCall, payload)
        "ModelTimeoutException" -> ModelTimeoutExceptionDeserializer().deserialize(context, wrappedCall, payload)
        "AccessDeniedException" -> AccessDeniedExceptionDeserializer().deserialize(context, wrappedCall, payload)
        "ResourceNotFoundException" -> ResourceNotFoundExceptionDeserializer().deserialize(context, wrappedCall, payload)
        "ThrottlingException" -> ThrottlingExceptionDeserializer().deserialize(context, wrappedCall, payload)
        else -> BedrockRuntimeException(errorDetails.message)
    }.also { setAseErrorMetadata(it, wrappedResponse, errorDetails) }
}

internal 
fun deserializeConverseOperationBody(builder: ConverseResponse.Builder, payload: ByteArray) {
    // Unlike the nested readers, this builds its own JSON deserializer from the raw body and
    // writes into the builder it is given rather than returning one.
    val deserializer = JsonDeserializer(payload)
    val ADDITIONALMODELRESPONSEFIELDS_DESCRIPTOR = SdkFieldDescriptor(SerialKind.Document, JsonSerialName("additionalModelResponseFields"))
    val METRICS_DESCRIPTOR = SdkFieldDescriptor(SerialKind.Struct, JsonSerialName("metrics"))
    val OUTPUT_DESCRIPTOR = SdkFieldDescriptor(SerialKind.Struct, JsonSerialName("output"))
    val PERFORMANCECONFIG_DESCRIPTOR = SdkFieldDescriptor(SerialKind.Struct, JsonSerialName("performanceConfig"))
    val STOPREASON_DESCRIPTOR = SdkFieldDescriptor(SerialKind.Enum, JsonSerialName("stopReason"))
    val TRACE_DESCRIPTOR = SdkFieldDescriptor(SerialKind.Struct, JsonSerialName("trace"))
    val USAGE_DESCRIPTOR = SdkFieldDescriptor(SerialKind.Struct, JsonSerialName("usage"))
    val OBJ_DESCRIPTOR = SdkObjectDescriptor.build {
        field(ADDITIONALMODELRESPONSEFIELDS_DESCRIPTOR)
        field(METRICS_DESCRIPTOR)
        field(OUTPUT_DESCRIPTOR)
        field(PERFORMANCECONFIG_DESCRIPTOR)
        field(STOPREASON_DESCRIPTOR)
        field(TRACE_DESCRIPTOR)
        field(USAGE_DESCRIPTOR)
    }
    // Keys absent from the body leave their builder fields untouched; unknown keys are skipped.
    deserializer.deserializeStruct(OBJ_DESCRIPTOR) {
        loop@while(true) {
            when(findNextFieldIndex()) {
                // Free-form JSON, kept as a document value rather than mapped to a model type.
                ADDITIONALMODELRESPONSEFIELDS_DESCRIPTOR.index -> builder.additionalModelResponseFields = deserializeDocument()
                METRICS_DESCRIPTOR.index -> builder.metrics = deserializeConverseMetricsDocument(deserializer)
                OUTPUT_DESCRIPTOR.index -> builder.output = deserializeConverseOutputDocument(deserializer)
                PERFORMANCECONFIG_DESCRIPTOR.index -> builder.performanceConfig = deserializePerformanceConfigurationDocument(deserializer)
                // The enum arrives as a string and is converted by StopReason.fromValue.
                STOPREASON_DESCRIPTOR.index -> builder.stopReason = StopReason.fromValue(deserializeString())
                TRACE_DESCRIPTOR.index -> builder.trace = deserializeConverseTraceDocument(deserializer)
                USAGE_DESCRIPTOR.index -> builder.usage = deserializeTokenUsageDocument(deserializer)
                null -> break@loop
                else -> skipValue()
            }
        }
    }
}
