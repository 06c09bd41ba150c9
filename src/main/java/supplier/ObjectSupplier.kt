/*
 * Single-method interface whose get returns a value that may be null.
 */
package supplier

fun interface ObjectSupplier {
    fun get(): Any?
}
