/*
 * Writes an InferenceConfiguration as a JSON object and emits only the settings that are non-null,
 * so unset ones are left out of the request entirely.
 */
package aws.sdk.kotlin.services.bedrockruntime.serde

import aws.sdk.kotlin.services.bedrockruntime.model.InferenceConfiguration
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.Serializer
import aws.smithy.kotlin.runtime.serde.json.JsonSerialName
import aws.smithy.kotlin.runtime.serde.serializeStruct

internal fun serializeInferenceConfigurationDocument(serializer: Serializer, input: InferenceConfiguration) {
    val maxTokensDescriptor = SdkFieldDescriptor(SerialKind.Integer, JsonSerialName("maxTokens"))
    val stopSequencesDescriptor = SdkFieldDescriptor(SerialKind.List, JsonSerialName("stopSequences"))
    val temperatureDescriptor = SdkFieldDescriptor(SerialKind.Float, JsonSerialName("temperature"))
    val topPDescriptor = SdkFieldDescriptor(SerialKind.Float, JsonSerialName("topP"))
    val objDescriptor = SdkObjectDescriptor.build {
    field(maxTokensDescriptor)
    field(stopSequencesDescriptor)
    field(temperatureDescriptor)
    field(topPDescriptor)
}
    serializer.serializeStruct(objDescriptor) {
        // Each scalar is written only when set, so a null maxTokens, temperature or topP produces
        // no key rather than a JSON null.
        input.maxTokens?.let { field(maxTokensDescriptor, it) }
        input.temperature?.let { field(temperatureDescriptor, it) }
        input.topP?.let { field(topPDescriptor, it) }
        // stopSequences is written after the scalars as an array of strings, one per element in
        // list order. An empty but non-null list still produces an empty array.
        if (input.stopSequences != null) { listField(stopSequencesDescriptor) {
            for (content in input.stopSequences) {
                serializeString(content)
            }
        } }
    }
}
