/*
 * Reads one Message JSON object from a shared deserializer and returns the built Message. Each
 * content element is handed to the ContentBlock document reader, which reads from the same
 * deserializer stream. Fields are applied to the builder in the order they appear, then
 * correctErrors runs before build.
 */
package aws.sdk.kotlin.services.bedrockruntime.serde

import aws.sdk.kotlin.services.bedrockruntime.model.ConversationRole
import aws.sdk.kotlin.services.bedrockruntime.model.Message
import aws.smithy.kotlin.runtime.serde.Deserializer
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.deserializeList
import aws.smithy.kotlin.runtime.serde.deserializeStruct
import aws.smithy.kotlin.runtime.serde.json.JsonSerialName

fun deserializeMessageDocument(deserializer: Deserializer): Message {
    val builder = Message.Builder()
    val contentDescriptor = SdkFieldDescriptor(SerialKind.List, JsonSerialName("content"))
    val roleDescriptor = SdkFieldDescriptor(SerialKind.Enum, JsonSerialName("role"))
    
    val objDescriptor = SdkObjectDescriptor.build {
        field(contentDescriptor)
        field(roleDescriptor)
    }

    deserializer.deserializeStruct(objDescriptor) {
        loop@while(true) {
            when(findNextFieldIndex()) {
                contentDescriptor.index -> {
                    // Each time "content" appears, a new list is built and replaces any earlier
                    // value. Null elements are skipped, so the list holds only non-null blocks.
                    builder.content = buildList {
                        deserializer.deserializeList(contentDescriptor) {
                            while (hasNextElement()) {
                                val el0 = if (nextHasValue()) {
                                    deserializeContentBlockDocument(deserializer)
                                } else {
                                    deserializeNull()
                                    continue
                                }
                                add(el0)
                            }
                        }
                    }
                }
                // The role arrives as a plain JSON string and is mapped to the enum by fromValue.
                roleDescriptor.index -> builder.role = ConversationRole.fromValue(deserializeString())
                // Null means the object has ended. Unrecognised field names reach the else branch
                // and are skipped.
                null -> break@loop
                else -> skipValue()
            }
        }
    }

    // correctErrors runs only after every field is read, so it sees the final builder state before
    // build creates the Message.
    builder.correctErrors()
    return builder.build()
}
