/*
 * Represents where an image comes from as either raw bytes or an S3 location, with SdkUnknown for
 * any other case; the as methods unwrap the payload of the expected variant.
 */
package aws.sdk.kotlin.services.bedrockruntime.model

/**
 * The source of an image.
 */
public sealed class ImageSource {

    /**
     * Throws ClassCastException when the variant is not Bytes; asBytesOrNull returns null instead.
     */
    public fun asBytes(): kotlin.ByteArray = (this as Bytes).value

    public fun asBytesOrNull(): kotlin.ByteArray? = (this as? Bytes)?.value

    public fun asS3Location(): aws.sdk.kotlin.services.bedrockruntime.model.S3Location = (this as S3Location).value

    public fun asS3LocationOrNull(): aws.sdk.kotlin.services.bedrockruntime.model.S3Location? = (this as? S3Location)?.value

    /**
     * The raw image bytes for the image.
     */
    public data class Bytes(val value: kotlin.ByteArray) : ImageSource() {
        /**
         * Hashes and compares array contents rather than array identity, so two Bytes wrapping
         * separate but equal arrays behave as equal.
         */
        override fun hashCode(): Int = value.contentHashCode()

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other == null || this::class != other::class) return false

            other as Bytes

            if (!value.contentEquals(other.value)) return false

            return true
        }

        override fun toString(): String = "Bytes(value=${value.contentToString()})"
    }

    /**
     * The location of the image.
     */
    public data class S3Location(val value: aws.sdk.kotlin.services.bedrockruntime.model.S3Location) : ImageSource()

    public object SdkUnknown : ImageSource()
}
