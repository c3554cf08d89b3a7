/*
 * Holds an action, an optional detected flag, a matched string and an entity type, and is only
 * created through the nested Builder. The companion invoke and copy both fill a Builder from a
 * block and call build. The private constructor rejects a null action, match or type with
 * IllegalArgumentException, while detected may stay null. toString, hashCode and equals all cover
 * the same four fields.
 */
package aws.sdk.kotlin.services.bedrockruntime.model

import aws.smithy.kotlin.runtime.SdkDsl

/**
 * Specifies an allowed or detected PII entity.
 */
class GuardrailPiiEntityFilter private constructor(builder: Builder) {
    /**
     * Action taken when PII entity is detected.
     */
    val action: GuardrailSensitiveInformationPolicyAction = requireNotNull(builder.action) { "A non-null value must be provided for action" }

    /**
     * Specifies if PII entity was detected.
     */
    val detected: kotlin.Boolean? = builder.detected

    /**
     * Entity that was detected.
     */
    val match: kotlin.String = requireNotNull(builder.match) { "A non-null value must be provided for match" }

    /**
     * PII entity type.
     */
    val type: GuardrailPiiEntityType = requireNotNull(builder.type) { "A non-null value must be provided for type" }

    override fun toString(): String = buildString {
        append("GuardrailPiiEntityFilter(")
        append("action=$action,")
        append("detected=$detected,")
        append("match=$match,")
        append("type=$type")
        append(")")
    }

    /**
     * Fields are folded in declaration order with multiplier 31, and a null detected contributes
     * 0. This keeps equal instances hashing alike, since equals also treats two null detected
     * values as equal.
     */
    override fun hashCode(): Int {
        var result = action.hashCode()
        result = 31 * result + (detected?.hashCode() ?: 0)
        result = 31 * result + match.hashCode()
        result = 31 * result + type.hashCode()
        return result
    }

    override fun equals(other: kotlin.Any?): kotlin.Boolean {
        if (this === other) return true
        if (other == null || this::class != other::class) return false

        other as GuardrailPiiEntityFilter

        if (action != other.action) return false
        if (detected != other.detected) return false
        if (match != other.match) return false
        if (type != other.type) return false

        return true
    }

    /**
     * The builder starts with this instance's four values, so the block only overrides what it
     * sets; an empty block yields a separate instance equal to this one.
     */
    inline fun copy(block: Builder.() -> Unit = {}): GuardrailPiiEntityFilter = Builder(this).apply(block).build()

    companion object {
        inline operator fun invoke(block: Builder.() -> Unit): GuardrailPiiEntityFilter = Builder().apply(block).build()
    }

    @SdkDsl
    class Builder {
        var action: GuardrailSensitiveInformationPolicyAction? = null
        var detected: kotlin.Boolean? = null
        var match: kotlin.String? = null
        var type: GuardrailPiiEntityType? = null

        constructor()

        /**
         * Published so the public inline copy can call this internal constructor from inlined call
         * sites.
         */
        @PublishedApi
        internal constructor(x: GuardrailPiiEntityFilter) : this() {
            this.action = x.action
            this.detected = x.detected
            this.match = x.match
            this.type = x.type
        }

        fun build(): GuardrailPiiEntityFilter = GuardrailPiiEntityFilter(this)

        /**
         * Fills only the missing required fields with placeholders, so a following build no longer
         * throws; detected is left as it is.
         */
        internal fun correctErrors(): Builder {
            if (action == null) {
                action = GuardrailSensitiveInformationPolicyAction.SdkUnknown("no value provided")
            }
            if (match == null) {
                match = ""
            }
            if (type == null) {
                type = GuardrailPiiEntityType.SdkUnknown("no value provided")
            }
            return this
        }
    }
}
