/*
 * Encodes session events as JSON objects with one shared encoder registered only for SessionEvent.
 */
package sessions

import json.EncoderConfig
import json.JsonEncoder
import json.ObjectEncoder

class SessionEvent(val sessionId: String, val timestampUs: Long)

object SessionEvents {
    /** Writes `{"session_id":…,"timestamp_us":…}`. */
    @JvmField
    val SESSION_EVENT_ENCODER = JsonEncoder(
        EncoderConfig(
            mapOf(SessionEvent::class.java to ObjectEncoder { value, context ->
                val event = value as SessionEvent
                // add returns the context, so the calls chain, and session_id is written first.
                context.add("session_id", event.sessionId).add("timestamp_us", event.timestampUs)
            })
        )
    )
}
