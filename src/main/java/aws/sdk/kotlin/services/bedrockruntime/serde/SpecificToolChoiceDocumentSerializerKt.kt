/*
 * Writes a SpecificToolChoice as a JSON object with a single "name" string field.
 */
@file:JvmName("SpecificToolChoiceDocumentSerializerKt")

package aws.sdk.kotlin.services.bedrockruntime.serde

import aws.sdk.kotlin.services.bedrockruntime.model.SpecificToolChoice
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.Serializer
import aws.smithy.kotlin.runtime.serde.json.JsonSerialName
import aws.smithy.kotlin.runtime.serde.serializeStruct

fun serializeSpecificToolChoiceDocument(serializer: Serializer, input: SpecificToolChoice) {
    val nameDescriptor = SdkFieldDescriptor(SerialKind.String, JsonSerialName("name"))
    // The object descriptor holds the one field that may appear in the output object.
    val objDescriptor = SdkObjectDescriptor.build {
            field(nameDescriptor)
        }
    serializer.serializeStruct(objDescriptor) {
        // name is written with no null check, so it always appears in the object. In contrast,
        // serializeS3LocationDocument drops its optional bucketOwner field when that field is
        // null.
        field(nameDescriptor, input.name)
    }
}
