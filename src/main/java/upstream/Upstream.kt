/*
 * Load callbacks and their outcome. onLoadError returns a LoadErrorAction whose retry flag decides
 * whether the load is tried again, with RETRY and DONT_RETRY as shared instances. Completion and
 * cancellation are reported separately.
 */
package upstream

import java.io.IOException

interface Loadable

class LoadErrorAction(val retry: Boolean)

object Loader {
    val RETRY = LoadErrorAction(true)
    val DONT_RETRY = LoadErrorAction(false)
}

interface LoaderCallback {
    fun onLoadError(
        loadable: Loadable?,
        elapsedRealtimeMs: Long,
        loadDurationMs: Long,
        exception: IOException?,
        errorCount: Int
    ): LoadErrorAction

    fun onLoadCompleted(loadable: Loadable?, elapsedRealtimeMs: Long, loadDurationMs: Long)

    fun onLoadCanceled(loadable: Loadable?, elapsedRealtimeMs: Long, loadDurationMs: Long, released: Boolean)
}
