package payload

import org.json.JSONObject
import java.io.Reader

class LogResponse(val nextRequestMillis: Long) {
    companion object {
        /** Reads `{"nextRequestMillis": N}`; 0 when the field is absent. */
        @JvmStatic
        fun fromJson(reader: Reader): LogResponse =
            LogResponse(JSONObject(reader.readText()).optLong("nextRequestMillis", 0L))
    }
}
