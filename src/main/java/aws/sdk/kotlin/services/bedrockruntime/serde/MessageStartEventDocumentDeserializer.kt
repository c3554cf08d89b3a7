/*
 * Reads a MessageStartEvent JSON object whose only recognised member is role. The result goes
 * through correctErrors and build, the same as the other document readers.
 */
package aws.sdk.kotlin.services.bedrockruntime.serde

import aws.sdk.kotlin.services.bedrockruntime.model.ConversationRole
import aws.sdk.kotlin.services.bedrockruntime.model.MessageStartEvent
import aws.smithy.kotlin.runtime.serde.Deserializer
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.deserializeStruct
import aws.smithy.kotlin.runtime.serde.json.JsonSerialName

fun deserializeMessageStartEventDocument(deserializer: Deserializer): MessageStartEvent {
    val builder = MessageStartEvent.Builder()
    val roleDescriptor = SdkFieldDescriptor(SerialKind.Enum, JsonSerialName("role"))
    
    val objDescriptor = SdkObjectDescriptor.build {
        field(roleDescriptor)
    }

    deserializer.deserializeStruct(objDescriptor) {
        loop@while(true) {
            // An empty object {} returns null at once, so role is never assigned before
            // correctErrors runs. Any other field name is skipped.
            when(findNextFieldIndex()) {
                // The role string is mapped to its enum by fromValue.
                roleDescriptor.index -> builder.role = ConversationRole.fromValue(deserializeString())
                null -> break@loop
                else -> skipValue()
            }
        }
    }

    builder.correctErrors()
    return builder.build()
}
