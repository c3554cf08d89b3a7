/*
 * Reads a JSON object into a CitationsDelta. The location object is handed to the
 * citation-location reader, sourceContent is built element by element, and title is read as a
 * plain string. Keys may arrive in any order and unknown keys are skipped. The loop ends when no
 * field remains, after which correctErrors and build produce the result.
 */
@file:JvmName("CitationsDeltaDocumentDeserializerKt")

package aws.sdk.kotlin.services.bedrockruntime.serde

import aws.sdk.kotlin.services.bedrockruntime.model.CitationSourceContentDelta
import aws.sdk.kotlin.services.bedrockruntime.model.CitationsDelta
import aws.smithy.kotlin.runtime.serde.Deserializer
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.deserializeList
import aws.smithy.kotlin.runtime.serde.deserializeStruct
import aws.smithy.kotlin.runtime.serde.json.JsonSerialName

@kotlin.Suppress("UNCHECKED_CAST", "UNUSED_EXPRESSION", "UNUSED_VARIABLE")
internal fun deserializeCitationsDeltaDocument(deserializer: Deserializer): CitationsDelta {
    val builder = CitationsDelta.Builder()
    // location is a nested struct, so deserializeCitationLocationDocument reads its whole object
    // rather than a list loop.
    val LOCATION_DESCRIPTOR = SdkFieldDescriptor(SerialKind.Struct, JsonSerialName("location"))
    val SOURCECONTENT_DESCRIPTOR = SdkFieldDescriptor(SerialKind.List, JsonSerialName("sourceContent"))
    val TITLE_DESCRIPTOR = SdkFieldDescriptor(SerialKind.String, JsonSerialName("title"))
    val OBJ_DESCRIPTOR = SdkObjectDescriptor.build {
        field(LOCATION_DESCRIPTOR)
        field(SOURCECONTENT_DESCRIPTOR)
        field(TITLE_DESCRIPTOR)
    }
    deserializer.deserializeStruct(OBJ_DESCRIPTOR) {
        loop@while (true) {
            when (findNextFieldIndex()) {
                LOCATION_DESCRIPTOR.index -> builder.location = deserializeCitationLocationDocument(deserializer)
                // buildList collects only non-null elements, so [x, null] gives a one-element
                // list. An empty array still sets an empty list instead of leaving sourceContent
                // null.
                SOURCECONTENT_DESCRIPTOR.index -> builder.sourceContent = buildList<CitationSourceContentDelta>{
                        deserializer.deserializeList(SOURCECONTENT_DESCRIPTOR) {
                            while (hasNextElement()) {
                                if (nextHasValue()) {
                                    val col0 = deserializeCitationSourceContentDeltaDocument(deserializer)
                                    add(col0)
                                } else {
                                    deserializeNull()
                                }
                            }
                        }
                    }
                // A missing title key leaves the builder's title untouched.
                TITLE_DESCRIPTOR.index -> builder.title = deserializeString()
                null -> break@loop
                else -> skipValue()
            }
        }
    }
    // correctErrors lets the builder adjust its members before build is called.
    builder.correctErrors()
    return builder.build()
}
