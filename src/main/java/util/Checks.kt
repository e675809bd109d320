package util

object ByteSequencesKt {
    fun check(message: String, condition: Boolean) {
        if (!condition) {
            throw IllegalArgumentException(message)
        }
    }
}

object Assertions {
    fun checkArgument(condition: Boolean) {
        if (!condition) {
            throw IllegalArgumentException()
        }
    }

    fun <T> checkNotNull(value: T?): T = value ?: throw NullPointerException()
}
