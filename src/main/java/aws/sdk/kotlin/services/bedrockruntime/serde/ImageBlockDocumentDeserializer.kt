/*
 * Reads a JSON object into an ImageBlock by matching each key against the format and source field
 * descriptors and filling a builder. The nested source object is handed to
 * deserializeImageSourceDocument on the same deserializer, which reads it in place.
 */
package aws.sdk.kotlin.services.bedrockruntime.serde

import aws.sdk.kotlin.services.bedrockruntime.model.ImageBlock
import aws.sdk.kotlin.services.bedrockruntime.model.ImageFormat
import aws.smithy.kotlin.runtime.serde.Deserializer
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.deserializeStruct
import aws.smithy.kotlin.runtime.serde.json.JsonSerialName

internal fun deserializeImageBlockDocument(deserializer: Deserializer): ImageBlock {
    val builder = ImageBlock.Builder()
    val formatDescriptor = SdkFieldDescriptor(SerialKind.Enum, JsonSerialName("format"))
    val sourceDescriptor = SdkFieldDescriptor(SerialKind.Struct, JsonSerialName("source"))
    val objDescriptor = SdkObjectDescriptor.build {
        field(formatDescriptor)
        field(sourceDescriptor)
    }
    deserializer.deserializeStruct(objDescriptor) {
        loop@while (true) {
            // findNextFieldIndex returns null once the object has no more keys, which ends the
            // loop. Keys matching neither descriptor are skipped, so an unrecognised field does
            // not stop parsing.
            when (findNextFieldIndex()) {
                formatDescriptor.index -> builder.format = ImageFormat.fromValue(deserializeString())
                sourceDescriptor.index -> builder.source = deserializeImageSourceDocument(deserializer)
                null -> break@loop
                else -> skipValue()
            }
        }
    }
    // Runs only after every key has been read, just before build.
    builder.correctErrors()
    return builder.build()
}
