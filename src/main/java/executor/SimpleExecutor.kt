/*
 * Posts every command to the main looper, so commands run in order on the main thread and never
 * inline.
 */
package executor

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor

/**
 * Runs each command on the main thread.
 */
class SimpleExecutor(private val type: Int) : Executor {
    private val handler = Handler(Looper.getMainLooper())

    override fun execute(command: Runnable) {
        handler.post(command)
    }
}
