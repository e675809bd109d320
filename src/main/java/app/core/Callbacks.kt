/*
 * Drains a queue of FormatCallbacks kept as an adapter's primary value, one head at a time. A
 * missing head or one that is not ready stops the drain. MainThread lazily builds a single
 * main-looper Handler that all callers share.
 */
package app.core

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * A queued callback; it is delivered once it is ready.
 */
interface FormatCallback {
    fun isReady(): Boolean
    fun deliver()
}

/**
 * Delivers the ready head of the adapter's callback queue and schedules the next one.
 */
class DrainTask(private val adapter: AppAdapter) : Runnable {
    override fun run() {
        val queue = adapter.primary as ConcurrentLinkedQueue<FormatCallback>
        val head = queue.peek()
        if (head == null || !head.isReady()) {
            return
        }
        // The head is removed before delivery, so a drain that starts during deliver sees the next
        // entry and not this one.
        queue.remove(head)
        head.deliver()
        adapter.drainIfReady(0)
    }
}

class MainThread private constructor() {
    val handler = Handler(Looper.getMainLooper())

    companion object {
        val instance by lazy { MainThread() }
    }
}
