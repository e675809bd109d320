// Stand-in for Flutter's logger: writes to the Android log.
package io.flutter

object Log {
    fun i(tag: String, message: String) {
        android.util.Log.i(tag, message)
    }

    fun e(tag: String, message: String) {
        android.util.Log.e(tag, message)
    }
}
