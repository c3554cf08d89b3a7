/*
 * Reads a tool-use block from a JSON object into its builder: the input as a free-form document,
 * plus the name and toolUseId strings. Keys may arrive in any order, and unknown ones are skipped.
 * The builder is corrected and built once the object ends.
 */
package aws.sdk.kotlin.services.bedrockruntime.serde

import aws.sdk.kotlin.services.bedrockruntime.model.ToolUseBlock
import aws.smithy.kotlin.runtime.serde.Deserializer
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.deserializeStruct
import aws.smithy.kotlin.runtime.serde.json.JsonSerialName

fun deserializeToolUseBlockDocument(deserializer: Deserializer): ToolUseBlock {
    val builder = ToolUseBlock.Builder()
    // Input is Document kind, so it is read with deserializeDocument and may hold any JSON value.
    // The delta's input, by contrast, is read as a string.
    val INPUT_DESCRIPTOR = SdkFieldDescriptor(SerialKind.Document, JsonSerialName("input"))
    val NAME_DESCRIPTOR = SdkFieldDescriptor(SerialKind.String, JsonSerialName("name"))
    val TOOLUSEID_DESCRIPTOR = SdkFieldDescriptor(SerialKind.String, JsonSerialName("toolUseId"))
    val OBJ_DESCRIPTOR = SdkObjectDescriptor.build {
        field(INPUT_DESCRIPTOR)
        field(NAME_DESCRIPTOR)
        field(TOOLUSEID_DESCRIPTOR)
    }
    deserializer.deserializeStruct(OBJ_DESCRIPTOR) {
        loop@while(true) {
            // Each key dispatches by its descriptor index. If a key repeats, the later value
            // simply overwrites the earlier one in the builder.
            when(findNextFieldIndex()) {
                INPUT_DESCRIPTOR.index -> builder.input = deserializeDocument()
                NAME_DESCRIPTOR.index -> builder.name = deserializeString()
                TOOLUSEID_DESCRIPTOR.index -> builder.toolUseId = deserializeString()
                // Null means the object has no more keys, so the loop stops and any member never
                // seen stays unset in the builder.
                null -> break@loop
                else -> skipValue()
            }
        }
    }
    // Called once all members are read, just before build creates the ToolUseBlock.
    builder.correctErrors()
    return builder.build()
}
