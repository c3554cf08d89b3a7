/*
 * Writes a Message as a JSON object with role and content members. It uses the same names as the
 * deserializer, so the shape round-trips.
 */
package aws.sdk.kotlin.services.bedrockruntime.serde

import aws.sdk.kotlin.services.bedrockruntime.model.Message
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.Serializer
import aws.smithy.kotlin.runtime.serde.asSdkSerializable
import aws.smithy.kotlin.runtime.serde.serializeStruct
import aws.smithy.kotlin.runtime.serde.json.JsonSerialName

fun serializeMessageDocument(serializer: Serializer, input: Message) {
    val contentDescriptor = SdkFieldDescriptor(SerialKind.List, JsonSerialName("content"))
    val roleDescriptor = SdkFieldDescriptor(SerialKind.Enum, JsonSerialName("role"))
    
    val objDescriptor = SdkObjectDescriptor.build {
        field(contentDescriptor)
        field(roleDescriptor)
    }

    serializer.serializeStruct(objDescriptor) {
        // Role is written first as its enum wire value. Output order follows these calls, not the
        // order of the descriptor fields.
        field(roleDescriptor, input.role.value)
        // Each block is wrapped with serializeContentBlockDocument as its writer. The list is
        // emitted in the input's element order.
        listField(contentDescriptor) {  
            for (el0 in input.content) {
                serializeSdkSerializable(asSdkSerializable(el0, ::serializeContentBlockDocument))
            }
        }
    }
}
