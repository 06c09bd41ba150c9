/*
 * Single-method interface returning one value, possibly null, on each get.
 */
package provider

fun interface ObjectProvider {
    fun get(): Any?
}
