// Stand-in for the ads SDK's initialization listener; the ad service is not rebuilt here.
package com.yandex.mobile.ads.common

fun interface InitializationListener {
    fun onInitializationCompleted()
}
