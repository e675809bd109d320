/*
 * Only type 14 does anything: it casts the payload to Runnable and runs it inline.
 */
package tasks

/**
 * A task posted by [owner]; type 14 runs the payload.
 */
class Task(private val owner: Any?, private val type: Int, private val payload: Any?) : Runnable {
    override fun run() {
        when (type) {
            14 -> (payload as Runnable).run()
        }
    }
}
