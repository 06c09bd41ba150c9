/*
 * Single-method interface whose execute runs once and returns any result.
 */
package sync

fun interface GuardedAction {
    fun execute(): Any?
}
