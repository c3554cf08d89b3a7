/*
 * Writes an S3Location as a JSON object with the same two field names that
 * deserializeS3LocationDocument reads back.
 */
@file:JvmName("S3LocationDocumentSerializerKt")

package aws.sdk.kotlin.services.bedrockruntime.serde

import aws.sdk.kotlin.services.bedrockruntime.model.S3Location
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.Serializer
import aws.smithy.kotlin.runtime.serde.json.JsonSerialName
import aws.smithy.kotlin.runtime.serde.serializeStruct

fun serializeS3LocationDocument(serializer: Serializer, input: S3Location) {
    val bucketOwnerDescriptor = SdkFieldDescriptor(SerialKind.String, JsonSerialName("bucketOwner"))
    val uriDescriptor = SdkFieldDescriptor(SerialKind.String, JsonSerialName("uri"))
    val objDescriptor = SdkObjectDescriptor.build {
            field(bucketOwnerDescriptor)
            field(uriDescriptor)
        }
    serializer.serializeStruct(objDescriptor) {
        // Fields are written in call order, so "uri" comes before "bucketOwner" even though the
        // descriptor lists bucketOwner first. uri is written without any null check.
        field(uriDescriptor, input.uri)
        // A null bucketOwner is omitted from the object instead of being written as a JSON null.
        input.bucketOwner?.let { field(bucketOwnerDescriptor, it) }
    }
}
