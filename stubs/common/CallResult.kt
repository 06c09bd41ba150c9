// Stand-in for the Flutter engine's method call result, a host program not rebuilt here.
package common

interface CallResult {
    fun success(result: Any?)
    fun notImplemented()
}
