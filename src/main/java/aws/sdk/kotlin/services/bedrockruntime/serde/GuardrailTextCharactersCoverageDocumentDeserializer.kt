/*
 * Reads a JSON object into GuardrailTextCharactersCoverage. The integer keys "guarded" and "total"
 * are matched to builder fields by descriptor index, in whatever order they arrive. Unknown keys
 * are skipped, and the builder is finished only after the whole object has been read.
 */
package aws.sdk.kotlin.services.bedrockruntime.serde

import aws.sdk.kotlin.services.bedrockruntime.model.GuardrailTextCharactersCoverage
import aws.smithy.kotlin.runtime.serde.Deserializer
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.deserializeStruct

fun deserializeGuardrailTextCharactersCoverageDocument(deserializer: Deserializer): GuardrailTextCharactersCoverage {
    val builder = GuardrailTextCharactersCoverage.Builder()
    val GUARDED_DESCRIPTOR = SdkFieldDescriptor(SerialKind.Integer, aws.smithy.kotlin.runtime.serde.json.JsonSerialName("guarded"))
    val TOTAL_DESCRIPTOR = SdkFieldDescriptor(SerialKind.Integer, aws.smithy.kotlin.runtime.serde.json.JsonSerialName("total"))

    val OBJ_DESCRIPTOR = aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor.build {
        field(GUARDED_DESCRIPTOR)
        field(TOTAL_DESCRIPTOR)
    }

    deserializer.deserializeStruct(OBJ_DESCRIPTOR) {
        loop@while (true) {
            // A null index means the object has ended, which stops the loop. Any other index that
            // matches no descriptor is skipped, so extra keys do not stop the parse.
            when (findNextFieldIndex()) {
                GUARDED_DESCRIPTOR.index -> builder.guarded = deserializeInt()
                TOTAL_DESCRIPTOR.index -> builder.total = deserializeInt()
                null -> break@loop
                else -> skipValue()
            }
        }
    }
    // This runs after the loop, so it sees every key the document supplied.
    builder.correctErrors()
    return builder.build()
}
