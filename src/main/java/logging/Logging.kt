/*
 * Writes Android log lines under tags prefixed TRuntime., so the name Uploader gives the tag
 * TRuntime.Uploader.
 */
package logging

import android.util.Log

object Logging {
    fun tagFor(name: String): String = "TRuntime.$name"

    fun debug(name: String, format: String, arg: Any?) {
        Log.d(tagFor(name), String.format(format, arg))
    }

    fun error(name: String, message: String, e: Throwable) {
        Log.e(tagFor(name), message, e)
    }
}
