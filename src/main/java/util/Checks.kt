package util

object Assertions {
    fun checkArgument(condition: Boolean) {
        if (!condition) {
            throw IllegalArgumentException()
        }
    }

    fun checkArgument(message: String, condition: Boolean) {
        if (!condition) {
            throw IllegalArgumentException(message)
        }
    }

    fun <T> checkNotNull(value: T?): T = value ?: throw NullPointerException()
}
