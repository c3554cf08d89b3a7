/*
 * Models one image in a message as a required format plus an optional source, created only through
 * the nested Builder. Construction throws if the builder's format is null, while a null source is
 * stored as is. copy, equals and hashCode all work over these two fields.
 */
package aws.sdk.kotlin.services.bedrockruntime.model

import aws.smithy.kotlin.runtime.SdkDsl

/**
 * Image content for a message.
 */
public class ImageBlock private constructor(builder: Builder) {
    /**
     * The format of the image.
     */
    public val format: ImageFormat = requireNotNull(builder.format) { "A non-null value must be provided for format" }
    /**
     * The content of the image.
     */
    public val source: ImageSource? = builder.source

    override fun toString(): String = buildString {
        append("ImageBlock(")
        append("format=$format,")
        append("source=$source")
        append(")")
    }

    override fun hashCode(): Int {
        var result = format.hashCode()
        // A missing source contributes 0, so two blocks with the same format and no source hash
        // the same.
        result = 31 * result + (source?.hashCode() ?: 0)
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || this::class != other::class) return false

        other as ImageBlock

        if (format != other.format) return false
        if (source != other.source) return false

        return true
    }

    public fun copy(block: Builder.() -> Unit = {}): ImageBlock  {
        val builder = Builder(this)
        block(builder)
        return builder.build()
    }

    @SdkDsl
    public class Builder {
        /**
         * The format of the image.
         */
        public var format: ImageFormat? = null

        /**
         * The content of the image.
         */
        public var source: ImageSource? = null

        public constructor()
        public constructor(x: ImageBlock) : this() {
            this.format = x.format
            this.source = x.source
        }

        public fun build(): ImageBlock = ImageBlock(this)

        internal fun correctErrors(): Builder = apply {
            // Substitutes an SdkUnknown placeholder for a missing format so build succeeds; source
            // is left alone because null is allowed there.
            if (format == null) this.format = ImageFormat.SdkUnknown("no value provided")
        }

    }

    public companion object {
        /**
         * For example, ImageBlock { format = ImageFormat.Png } builds a block whose source is
         * null.
         */
        public inline operator fun invoke(block: Builder.() -> Unit): ImageBlock = Builder().apply(block).build()
    }
}
