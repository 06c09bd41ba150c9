// Stand-in for the analytics SDK's function type, which cannot be had here.
package io.appmetrica.analytics.coreapi.internal.backport

fun interface FunctionWithThrowable {
    @Throws(Throwable::class)
    fun apply(input: Any?): Any?
}
