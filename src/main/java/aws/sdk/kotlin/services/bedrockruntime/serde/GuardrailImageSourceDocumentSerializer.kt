/*
 * Writes a GuardrailImageSource union as a JSON object whose single member is "bytes", written
 * with the blob kind.
 */
package aws.sdk.kotlin.services.bedrockruntime.serde

import aws.sdk.kotlin.services.bedrockruntime.model.GuardrailImageSource
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.SerializationException
import aws.smithy.kotlin.runtime.serde.Serializer
import aws.smithy.kotlin.runtime.serde.json.JsonSerialName
import aws.smithy.kotlin.runtime.serde.serializeStruct

internal fun serializeGuardrailImageSourceDocument(serializer: Serializer, input: GuardrailImageSource) {
    val bytesDescriptor = SdkFieldDescriptor(SerialKind.Blob, JsonSerialName("bytes"))
    val objectDescriptor = SdkObjectDescriptor.build {
        field(bytesDescriptor)
    }
    serializer.serializeStruct(objectDescriptor) {
        // The when branches on the union's variant. Bytes writes its value under "bytes". The
        // SdkUnknown variant has no known shape to write, so it throws SerializationException.
        when (input) {
            is GuardrailImageSource.Bytes -> field(bytesDescriptor, input.value)
            is GuardrailImageSource.SdkUnknown -> throw SerializationException("Cannot serialize SdkUnknown")
        }
    }
}
