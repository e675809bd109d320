/*
 * Precondition helpers. checkArgument throws IllegalArgumentException, with or without a message,
 * on a false condition, and checkNotNull returns its value or throws NullPointerException.
 */
package util

object Assertions {
    fun checkArgument(condition: Boolean) = checkArgument(null, condition)

    fun checkArgument(message: String?, condition: Boolean) {
        if (!condition) {
            throw IllegalArgumentException(message)
        }
    }

    fun <T> checkNotNull(value: T?): T = value ?: throw NullPointerException()
}
