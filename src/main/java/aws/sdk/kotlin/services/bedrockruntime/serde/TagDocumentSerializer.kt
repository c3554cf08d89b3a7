/*
 * Writes a Tag as a JSON object with the string members "key" and "value", using field descriptors
 * built on each call and collected into one object descriptor.
 */
package aws.sdk.kotlin.services.bedrockruntime.serde

import aws.sdk.kotlin.services.bedrockruntime.model.Tag
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.Serializer
import aws.smithy.kotlin.runtime.serde.json.JsonSerialName
import aws.smithy.kotlin.runtime.serde.serializeStruct

fun serializeTagDocument(serializer: Serializer, input: Tag) {
    val keyDescriptor = SdkFieldDescriptor(SerialKind.String, JsonSerialName("key"))
    val valueDescriptor = SdkFieldDescriptor(SerialKind.String, JsonSerialName("value"))
    val objDescriptor = SdkObjectDescriptor.build {
        field(keyDescriptor)
        field(valueDescriptor)
    }
    // Fields are written key first, then value, so a Tag with key env and value prod comes out as
    // {"key":"env","value":"prod"}.
    serializer.serializeStruct(objDescriptor) {
        field(keyDescriptor, input.key)
        field(valueDescriptor, input.value)
    }
}
