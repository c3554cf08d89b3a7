/*
 * Reads a CachePointBlock from a Deserializer. Its single enum field "type" is taken as a string
 * and mapped through CachePointType.fromValue. Any other key is skipped, and the loop stops when
 * no field index remains.
 */
package aws.sdk.kotlin.services.bedrockruntime.serde

import aws.sdk.kotlin.services.bedrockruntime.model.CachePointBlock
import aws.sdk.kotlin.services.bedrockruntime.model.CachePointType
import aws.smithy.kotlin.runtime.serde.Deserializer
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.deserializeStruct
import aws.smithy.kotlin.runtime.serde.json.JsonSerialName

fun deserializeCachePointBlockDocument(deserializer: Deserializer): CachePointBlock {
    val builder = CachePointBlock.Builder()
    val TYPE_DESCRIPTOR = SdkFieldDescriptor(SerialKind.Enum, JsonSerialName("type"))
    SdkObjectDescriptor.build {
        field(TYPE_DESCRIPTOR)
    }.let { OBJ_DESCRIPTOR ->
        deserializer.deserializeStruct(OBJ_DESCRIPTOR) {
            loop@while (true) {
                when (findNextFieldIndex()) {
                    // The enum arrives as its string form, so the string is read first and then
                    // converted.
                    TYPE_DESCRIPTOR.index -> builder.type = CachePointType.fromValue(deserializeString())
                    null -> break@loop
                    else -> skipValue()
                }
            }
        }
    }
    // An object without "type" leaves the builder's type unset before correctErrors and build run.
    return builder.correctErrors().build()
}
