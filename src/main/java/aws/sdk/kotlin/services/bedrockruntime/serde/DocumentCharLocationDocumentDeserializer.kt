/*
 * Reads a DocumentCharLocation from a JSON object by collecting three integer members
 * (documentIndex, start and end), skipping any other key, and finishing with correctErrors and
 * build.
 */
package aws.sdk.kotlin.services.bedrockruntime.serde

import aws.sdk.kotlin.services.bedrockruntime.model.DocumentCharLocation
import aws.smithy.kotlin.runtime.serde.Deserializer
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.deserializeStruct
import aws.smithy.kotlin.runtime.serde.json.JsonSerialName

internal fun deserializeDocumentCharLocationDocument(deserializer: Deserializer): DocumentCharLocation {
    val builder = DocumentCharLocation.Builder()
    val DOCUMENTINDEX_DESCRIPTOR = SdkFieldDescriptor(SerialKind.Integer, JsonSerialName("documentIndex"))
    val END_DESCRIPTOR = SdkFieldDescriptor(SerialKind.Integer, JsonSerialName("end"))
    val START_DESCRIPTOR = SdkFieldDescriptor(SerialKind.Integer, JsonSerialName("start"))
    val OBJ_DESCRIPTOR_0 = SdkObjectDescriptor.build {
        field(DOCUMENTINDEX_DESCRIPTOR)
        field(END_DESCRIPTOR)
        field(START_DESCRIPTOR)
    }
    // Keys may arrive in any order. For example, {"end":12,"documentIndex":0,"start":5} sets
    // documentIndex 0, start 5 and end 12, because each key is matched by descriptor index rather
    // than by position.
    deserializer.deserializeStruct(OBJ_DESCRIPTOR_0) {
        loop@while (true) {
            when (findNextFieldIndex()) {
                DOCUMENTINDEX_DESCRIPTOR.index -> builder.documentIndex = deserializeInt()
                END_DESCRIPTOR.index -> builder.end = deserializeInt()
                START_DESCRIPTOR.index -> builder.start = deserializeInt()
                // The loop stops only when the object closes. A key left out, such as end, leaves
                // that builder member unset, and start and end are stored exactly as read, with no
                // comparison between them.
                null -> break@loop
                else -> skipValue()
            }
        }
    }
    builder.correctErrors()
    return builder.build()
}
