// Stand-in for the analytics SDK's activation barrier callback, which cannot be had here.
package io.appmetrica.analytics.coreapi.internal.servicecomponents

fun interface ActivationBarrierCallback {
    fun onWaitFinished()
}
