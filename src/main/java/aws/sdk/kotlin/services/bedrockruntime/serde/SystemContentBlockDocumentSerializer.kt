/*
 * Writes a SystemContentBlock union as a JSON object that carries exactly one member key, chosen
 * by the runtime subtype of the input. The descriptors are rebuilt on every call and collected
 * into one object descriptor. serializeStruct then writes only the field that matches, and nested
 * members are passed to their own document serializers.
 */
package aws.sdk.kotlin.services.bedrockruntime.serde

import aws.sdk.kotlin.services.bedrockruntime.model.SystemContentBlock
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.SerializationException
import aws.smithy.kotlin.runtime.serde.Serializer
import aws.smithy.kotlin.runtime.serde.field
import aws.smithy.kotlin.runtime.serde.json.JsonSerialName
import aws.smithy.kotlin.runtime.serde.serializeStruct

fun serializeSystemContentBlockDocument(serializer: Serializer, input: SystemContentBlock) {
    val cachePointDescriptor = SdkFieldDescriptor(SerialKind.Struct, JsonSerialName("cachePoint"))
    val guardContentDescriptor = SdkFieldDescriptor(SerialKind.Struct, JsonSerialName("guardContent"))
    val textDescriptor = SdkFieldDescriptor(SerialKind.String, JsonSerialName("text"))
    // All three members are registered even though only one is ever written, so the object
    // descriptor describes the whole union shape.
    val objDescriptor = SdkObjectDescriptor.build {
        field(cachePointDescriptor)
        field(guardContentDescriptor)
        field(textDescriptor)
    }
    serializer.serializeStruct(objDescriptor) {
        // The when covers every subtype, and an SdkUnknown block stops serialization with a
        // SerializationException instead of writing an empty object.
        when (input) {
            is SystemContentBlock.Text -> field(textDescriptor, input.value)
            is SystemContentBlock.GuardContent -> field(guardContentDescriptor, input.value, ::serializeGuardrailConverseContentBlockDocument)
            is SystemContentBlock.CachePoint -> field(cachePointDescriptor, input.value, ::serializeCachePointBlockDocument)
            is SystemContentBlock.SdkUnknown -> throw SerializationException("Cannot serialize SdkUnknown")
        }
    }
}
