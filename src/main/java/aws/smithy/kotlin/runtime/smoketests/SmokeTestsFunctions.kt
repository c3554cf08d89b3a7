/*
 * Supplies an Appendable that echoes every append to standard output through print and returns
 * itself so calls chain, plus a deprecated helper printing a stack trace with '#' before each
 * line.
 */
package aws.smithy.kotlin.runtime.smoketests

public val DefaultPrinter: Appendable = object : Appendable {
    override fun append(value: Char): Appendable =
        value.also { print(value) }.let { this }

    override fun append(value: CharSequence?): Appendable =
        value.also { print(value) }.let { this }

    // A null value skips subSequence and prints "null"; endIndex is exclusive.
    override fun append(value: CharSequence?, startIndex: Int, endIndex: Int): Appendable =
        value?.subSequence(startIndex, endIndex).also { print(it) }.let { this }
}

/**
 * Prints exception's stack trace, by adding a hashtag char at the beginning of each trace's line.
 *
 * @param exception to print out
 */
@Deprecated("No longer used, target for removal in 1.5", ReplaceWith("println(exception.stackTraceToString().prependIndent(\"#\"))"))
public fun printExceptionStackTrace(exception: Exception): Unit =
    println(exception.stackTraceToString().split("\n").joinToString(separator = "\n") { "#$it" })
