// Stand-in for the ads SDK's Flutter plugin commands; the ad service is not rebuilt here.
package com.yandex.mobile.ads.flutter.common.command

import channel.ChannelReply

object MobileAdsCommandHandler {
    /** Answers the channel once the SDK is initialized. */
    @JvmStatic
    fun a(reply: ChannelReply) = reply.reply(null)
}
