/*
 * Represents an image format as one of four fixed objects or as an SdkUnknown that keeps any other
 * text, and each variant exposes its wire string through value.
 */
package aws.sdk.kotlin.services.bedrockruntime.model

public sealed class ImageFormat {
    public abstract val value: String

    public object Gif : ImageFormat() {
        override val value: String = "gif"

        override fun toString(): String = "Gif"
    }

    public object Jpeg : ImageFormat() {
        override val value: String = "jpeg"

        override fun toString(): String = "Jpeg"
    }

    public object Png : ImageFormat() {
        override val value: String = "png"

        override fun toString(): String = "Png"
    }

    public object Webp : ImageFormat() {
        override val value: String = "webp"

        override fun toString(): String = "Webp"
    }

    public data class SdkUnknown(override val value: String) : ImageFormat() {
        override fun toString(): String = "SdkUnknown($value)"
    }

    public companion object {
        private val values: List<ImageFormat> = listOf(
            Gif,
            Jpeg,
            Png,
            Webp,
        )

        /**
         * Matching is exact and case-sensitive, so "png" yields Png while "PNG" becomes
         * SdkUnknown("PNG"); no string is rejected.
         */
        public fun fromValue(value: String): ImageFormat = when(value) {
            "gif" -> Gif
            "png" -> Png
            "jpeg" -> Jpeg
            "webp" -> Webp
            else -> SdkUnknown(value)
        }

        /**
         * Returns only the four known formats; SdkUnknown values never appear in this list.
         */
        public fun values(): List<ImageFormat>  = values
    }
}
