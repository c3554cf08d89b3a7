/*
 * Holds a word policy assessment as an immutable pair of lists: custom words and managed word
 * lists. The private constructor throws if either list is still null in the builder, so build only
 * succeeds once both lists are set or correctErrors has filled them. copy loads a fresh Builder
 * with the current values, runs the caller's block on it and builds a new instance, leaving the
 * original unchanged.
 */
package aws.sdk.kotlin.services.bedrockruntime.model

import aws.smithy.kotlin.runtime.SdkDsl

/**
 * A Word policy assessment.
 */
public class GuardrailWordPolicyAssessment private constructor(builder: Builder) {
    /**
     * The custom word policy word list.
     */
    public val customWords: List<GuardrailCustomWord> = requireNotNull(builder.customWords) { "A non-null value must be provided for customWords" }
    /**
     * Word policy manager word lists.
     */
    public val managedWordLists: List<GuardrailManagedWord> = requireNotNull(builder.managedWordLists) { "A non-null value must be provided for managedWordLists" }

    override fun toString(): String = buildString {
        append("GuardrailWordPolicyAssessment(")
        append("customWords=$customWords,")
        append("managedWordLists=$managedWordLists")
        append(")")
    }

    /**
     * Combines the two list hashes with the factor 31, so instances whose lists are equal element
     * by element get the same hash, consistent with equals.
     */
    override fun hashCode(): Int {
        var result = customWords.hashCode()
        result = 31 * result + (managedWordLists.hashCode())
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Comparing runtime classes makes an object of any other class unequal, even if its fields
        // match.
        if (other == null || this::class != other::class) return false

        other as GuardrailWordPolicyAssessment

        if (customWords != other.customWords) return false
        if (managedWordLists != other.managedWordLists) return false

        return true
    }

    public fun copy(block: Builder.() -> Unit = {}): GuardrailWordPolicyAssessment  {
        val builder = Builder(this)
        block(builder)
        return builder.build()
    }

    @SdkDsl
    public class Builder {
        /**
         * The custom word policy word list.
         */
        public var customWords: List<GuardrailCustomWord>? = null

        /**
         * Word policy manager word lists.
         */
        public var managedWordLists: List<GuardrailManagedWord>? = null

        public constructor()
        public constructor(x: GuardrailWordPolicyAssessment) : this() {
            this.customWords = x.customWords
            this.managedWordLists = x.managedWordLists
        }

        public fun build(): GuardrailWordPolicyAssessment = GuardrailWordPolicyAssessment(this)

        /**
         * Replaces each missing list with an empty one so the following build does not throw;
         * lists that are already set are kept.
         */
        internal fun correctErrors(): Builder = apply {
            if (customWords == null) this.customWords = emptyList()
            if (managedWordLists == null) this.managedWordLists = emptyList()
        }

    }

    public companion object {
        /**
         * Allows GuardrailWordPolicyAssessment { customWords = ... } as shorthand for building
         * through a Builder; leaving either list unset makes build throw.
         */
        public inline operator fun invoke(block: Builder.() -> Unit): GuardrailWordPolicyAssessment = Builder().apply(block).build()
    }
}
