/*
 * Names one transport; equality and hashing go by that name alone.
 */
package runtime

data class TransportTarget(val name: String)
