/*
 * Reads an S3Location from a JSON object through a Deserializer supplied by the caller. The
 * "bucketOwner" and "uri" strings are copied into a new builder and unknown keys are ignored. The
 * built value is returned after the whole object has been consumed.
 */
@file:JvmName("S3LocationDocumentDeserializerKt")

package aws.sdk.kotlin.services.bedrockruntime.serde

import aws.sdk.kotlin.services.bedrockruntime.model.S3Location
import aws.smithy.kotlin.runtime.serde.Deserializer
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.deserializeStruct
import aws.smithy.kotlin.runtime.serde.json.JsonSerialName

fun deserializeS3LocationDocument(deserializer: Deserializer): S3Location {
    val builder = S3Location.Builder()
    val bucketOwnerDescriptor = SdkFieldDescriptor(SerialKind.String, JsonSerialName("bucketOwner"))
    val uriDescriptor = SdkFieldDescriptor(SerialKind.String, JsonSerialName("uri"))
    // Registering both descriptors lets findNextFieldIndex match the "bucketOwner" and "uri" keys
    // in whatever order they appear in the JSON.
    val objDescriptor = SdkObjectDescriptor.build {
            field(bucketOwnerDescriptor)
            field(uriDescriptor)
        }
    deserializer.deserializeStruct(objDescriptor) {
        loop@while (true) {
            when (findNextFieldIndex()) {
                bucketOwnerDescriptor.index -> builder.bucketOwner = deserializeString()
                uriDescriptor.index -> builder.uri = deserializeString()
                // A null index marks the end of the object and is the only way out of the loop.
                null -> break@loop
                else -> skipValue()
            }
        }
    }

    // correctErrors runs on the builder before build. It sees only the fields the loop actually
    // set, so a key absent from the JSON leaves its builder property untouched.
    return builder.correctErrors()
        .build()
}
