/*
 * Reads one AsyncInvokeSummary object from a Deserializer into a builder and returns the built
 * value. Each field descriptor is registered in an object descriptor. A loop then asks the
 * deserializer for the next field's index and dispatches on it until the object ends. Timestamps
 * are read as ISO 8601. Status is mapped through AsyncInvokeStatus.fromValue, and outputDataConfig
 * is handed to its own document deserializer.
 */
package aws.sdk.kotlin.services.bedrockruntime.serde

import aws.sdk.kotlin.services.bedrockruntime.model.AsyncInvokeStatus
import aws.sdk.kotlin.services.bedrockruntime.model.AsyncInvokeSummary
import aws.smithy.kotlin.runtime.serde.Deserializer
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.deserializeStruct
import aws.smithy.kotlin.runtime.serde.json.JsonSerialName
import aws.smithy.kotlin.runtime.time.TimestampFormat

fun deserializeAsyncInvokeSummaryDocument(deserializer: Deserializer): AsyncInvokeSummary {
    val builder = AsyncInvokeSummary.Builder()
    // Descriptors are built on every call. Their JSON names must match the wire keys exactly, or
    // those values fall through to skipValue.
    val CLIENTREQUESTTOKEN_DESCRIPTOR = SdkFieldDescriptor(SerialKind.String, JsonSerialName("clientRequestToken"))
    val ENDTIME_DESCRIPTOR = SdkFieldDescriptor(SerialKind.Timestamp, JsonSerialName("endTime"))
    val FAILUREMESSAGE_DESCRIPTOR = SdkFieldDescriptor(SerialKind.String, JsonSerialName("failureMessage"))
    val INVOCATIONARN_DESCRIPTOR = SdkFieldDescriptor(SerialKind.String, JsonSerialName("invocationArn"))
    val LASTMODIFIEDTIME_DESCRIPTOR = SdkFieldDescriptor(SerialKind.Timestamp, JsonSerialName("lastModifiedTime"))
    val MODELARN_DESCRIPTOR = SdkFieldDescriptor(SerialKind.String, JsonSerialName("modelArn"))
    val OUTPUTDATACONFIG_DESCRIPTOR = SdkFieldDescriptor(SerialKind.Struct, JsonSerialName("outputDataConfig"))
    val STATUS_DESCRIPTOR = SdkFieldDescriptor(SerialKind.Enum, JsonSerialName("status"))
    val SUBMITTIME_DESCRIPTOR = SdkFieldDescriptor(SerialKind.Timestamp, JsonSerialName("submitTime"))
    // The index each descriptor carries comes from this registration, and the when branches below
    // compare against it.
    SdkObjectDescriptor.build {
        field(CLIENTREQUESTTOKEN_DESCRIPTOR)
        field(ENDTIME_DESCRIPTOR)
        field(FAILUREMESSAGE_DESCRIPTOR)
        field(INVOCATIONARN_DESCRIPTOR)
        field(LASTMODIFIEDTIME_DESCRIPTOR)
        field(MODELARN_DESCRIPTOR)
        field(OUTPUTDATACONFIG_DESCRIPTOR)
        field(STATUS_DESCRIPTOR)
        field(SUBMITTIME_DESCRIPTOR)
    }.let { OBJ_DESCRIPTOR ->
        deserializer.deserializeStruct(OBJ_DESCRIPTOR) {
            loop@while (true) {
                // Keys may arrive in any order. A key that appears twice overwrites the earlier
                // builder value.
                when (findNextFieldIndex()) {
                    CLIENTREQUESTTOKEN_DESCRIPTOR.index -> builder.clientRequestToken = deserializeString()
                    ENDTIME_DESCRIPTOR.index -> builder.endTime = deserializeInstant(TimestampFormat.ISO_8601)
                    FAILUREMESSAGE_DESCRIPTOR.index -> builder.failureMessage = deserializeString()
                    INVOCATIONARN_DESCRIPTOR.index -> builder.invocationArn = deserializeString()
                    LASTMODIFIEDTIME_DESCRIPTOR.index -> builder.lastModifiedTime = deserializeInstant(TimestampFormat.ISO_8601)
                    MODELARN_DESCRIPTOR.index -> builder.modelArn = deserializeString()
                    // This nested read uses the same deserializer, so it consumes the whole inner
                    // object before the loop looks for the next key.
                    OUTPUTDATACONFIG_DESCRIPTOR.index -> builder.outputDataConfig = deserializeAsyncInvokeOutputDataConfigDocument(deserializer)
                    STATUS_DESCRIPTOR.index -> builder.status = AsyncInvokeStatus.fromValue(deserializeString())
                    SUBMITTIME_DESCRIPTOR.index -> builder.submitTime = deserializeInstant(TimestampFormat.ISO_8601)
                    // A null index means no fields remain, which ends the loop. Unknown keys go to
                    // skipValue so that newer fields do not break parsing.
                    null -> break@loop
                    else -> skipValue()
                }
            }
        }
    }
    // Fields absent from the input stay unset on the builder until correctErrors runs before
    // build.
    return builder.correctErrors().build()
}
