/*
 * A single-method check on one value; returning true lets collection go on.
 */
package handlers

/**
 * Says for each value whether collection goes on.
 */
fun interface ValueHandler {
    fun accept(value: Any?): Boolean
}
