// Stand-in for the Flutter engine's method channel, a host program not rebuilt here.
package channel

import common.CallResult

class ChannelCall(val method: String, val arguments: Any?)

fun interface ChannelCallHandler {
    fun onCall(call: ChannelCall, result: CallResult)
}

fun interface ChannelReply {
    fun reply(message: Any?)
}
