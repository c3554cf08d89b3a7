/*
 * Reads a JSON object into a CitationsContentBlock. The struct loop asks the deserializer for the
 * next known field index and fills the builder's citations or content list. Each list element is
 * handed to its own document deserializer, and unknown keys are skipped. Null entries in either
 * array are consumed and dropped, so an array of [a, null, b] yields a two-element list.
 */
@file:JvmName("CitationsContentBlockDocumentDeserializerKt")

package aws.sdk.kotlin.services.bedrockruntime.serde

import aws.sdk.kotlin.services.bedrockruntime.model.Citation
import aws.sdk.kotlin.services.bedrockruntime.model.CitationGeneratedContent
import aws.sdk.kotlin.services.bedrockruntime.model.CitationsContentBlock
import aws.smithy.kotlin.runtime.serde.Deserializer
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.deserializeList
import aws.smithy.kotlin.runtime.serde.deserializeStruct
import aws.smithy.kotlin.runtime.serde.json.JsonSerialName

@kotlin.Suppress("UNCHECKED_CAST", "UNUSED_EXPRESSION", "UNUSED_VARIABLE")
internal fun deserializeCitationsContentBlockDocument(deserializer: Deserializer): CitationsContentBlock {
    val builder = CitationsContentBlock.Builder()
    // Each field's index within OBJ_DESCRIPTOR is what findNextFieldIndex returns to choose a
    // branch below.
    val CITATIONS_DESCRIPTOR = SdkFieldDescriptor(SerialKind.List, JsonSerialName("citations"))
    val CONTENT_DESCRIPTOR = SdkFieldDescriptor(SerialKind.List, JsonSerialName("content"))
    val OBJ_DESCRIPTOR = SdkObjectDescriptor.build {
        field(CITATIONS_DESCRIPTOR)
        field(CONTENT_DESCRIPTOR)
    }
    deserializer.deserializeStruct(OBJ_DESCRIPTOR) {
        // Runs until findNextFieldIndex returns null at the end of the object, so the keys may
        // appear in any order in the JSON.
        loop@while (true) {
            when (findNextFieldIndex()) {
                // A present citations key always replaces the builder's list; an empty JSON array
                // sets an empty list rather than leaving the field null.
                CITATIONS_DESCRIPTOR.index -> builder.citations = buildList<Citation>{
                        deserializer.deserializeList(CITATIONS_DESCRIPTOR) {
                            while (hasNextElement()) {
                                if (nextHasValue()) {
                                    val col0 = deserializeCitationDocument(deserializer)
                                    add(col0)
                                } else {
                                    // Consumes the JSON null so the reader advances to the next
                                    // element, and nothing is added for it.
                                    deserializeNull()
                                }
                            }
                        }
                    }
                CONTENT_DESCRIPTOR.index -> builder.content = buildList<CitationGeneratedContent>{
                        deserializer.deserializeList(CONTENT_DESCRIPTOR) {
                            while (hasNextElement()) {
                                if (nextHasValue()) {
                                    val col0 = deserializeCitationGeneratedContentDocument(deserializer)
                                    add(col0)
                                } else {
                                    deserializeNull()
                                }
                            }
                        }
                    }
                null -> break@loop
                else -> skipValue()
            }
        }
    }
    // correctErrors runs before build so the builder can settle its members before the object is
    // created.
    builder.correctErrors()
    return builder.build()
}
