/*
 * Wraps one instance key string and hands it back unchanged.
 */
package app

class AppInstance(private val key: String) {
    fun instanceKey(): String = key
}
