/*
 * Reads a TokenUsage JSON object into its builder. Five integer counters are matched by key,
 * unknown keys are skipped, and the builder is corrected and built once the object ends. Each
 * counter is read on its own, so totalTokens is neither checked against nor derived from the other
 * counts.
 */
package aws.sdk.kotlin.services.bedrockruntime.serde

import aws.sdk.kotlin.services.bedrockruntime.model.TokenUsage
import aws.smithy.kotlin.runtime.serde.Deserializer
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.deserializeStruct
import aws.smithy.kotlin.runtime.serde.json.JsonSerialName

internal fun deserializeTokenUsageDocument(deserializer: Deserializer): TokenUsage {
    val builder = TokenUsage.Builder()
    val cacheReadInputTokensDescriptor = SdkFieldDescriptor(SerialKind.Integer, JsonSerialName("cacheReadInputTokens"))
    val cacheWriteInputTokensDescriptor = SdkFieldDescriptor(SerialKind.Integer, JsonSerialName("cacheWriteInputTokens"))
    val inputTokensDescriptor = SdkFieldDescriptor(SerialKind.Integer, JsonSerialName("inputTokens"))
    val outputTokensDescriptor = SdkFieldDescriptor(SerialKind.Integer, JsonSerialName("outputTokens"))
    val totalTokensDescriptor = SdkFieldDescriptor(SerialKind.Integer, JsonSerialName("totalTokens"))
    // Every counter the loop can match has to be registered here, because the loop compares each
    // key's index against these descriptors.
    val objDescriptor = SdkObjectDescriptor.build {
        field(cacheReadInputTokensDescriptor)
        field(cacheWriteInputTokensDescriptor)
        field(inputTokensDescriptor)
        field(outputTokensDescriptor)
        field(totalTokensDescriptor)
    }
    deserializer.deserializeStruct(objDescriptor) {
        // A missing key leaves its builder field unset. For example,
        // {"inputTokens":12,"outputTokens":4,"totalTokens":16,"x":1} sets three counters, skips x
        // and leaves both cache counters unset.
        loop@while (true) {
            loopBody@ when (findNextFieldIndex()) {
                cacheReadInputTokensDescriptor.index -> builder.cacheReadInputTokens = deserializeInt()
                cacheWriteInputTokensDescriptor.index -> builder.cacheWriteInputTokens = deserializeInt()
                inputTokensDescriptor.index -> builder.inputTokens = deserializeInt()
                outputTokensDescriptor.index -> builder.outputTokens = deserializeInt()
                totalTokensDescriptor.index -> builder.totalTokens = deserializeInt()
                null -> break@loop
                else -> skipValue()
            }
        }
    }

    builder.correctErrors()
    return builder.build()
}
