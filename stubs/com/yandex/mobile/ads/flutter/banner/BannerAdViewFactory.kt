// Stand-in for the ads SDK's Flutter plugin banner commands; the ad service is not rebuilt here.
package com.yandex.mobile.ads.flutter.banner

import channel.ChannelCall
import common.CallResult

class BannerAdCommandHandlerProvider(val handlers: Map<String, (Any?) -> Any?>)

object BannerAdViewFactory {
    /** The handler named by the call's method answers it; a call with none is not implemented. */
    @JvmStatic
    fun a(provider: BannerAdCommandHandlerProvider, call: ChannelCall, result: CallResult) {
        val handler = provider.handlers[call.method]
        if (handler == null) result.notImplemented() else result.success(handler(call.arguments))
    }
}
