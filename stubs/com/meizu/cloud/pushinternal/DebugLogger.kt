// Stand-in for the Meizu push SDK's logger: writes to the Android log.
package com.meizu.cloud.pushinternal

import android.util.Log

object DebugLogger {
    fun i(tag: String, message: String) {
        Log.i(tag, message)
    }

    fun e(tag: String, message: String) {
        Log.e(tag, message)
    }
}
