package transport

import json.JsonEncoder
import java.net.URL

class HttpRequest(val url: URL, val requestBody: Any?, val apiKey: String?)

/** Uploads request bodies encoded by [encoderHolder], waiting [readTimeout] ms for an answer. */
class TransportBackend(val encoderHolder: JsonEncoder, val readTimeout: Int)
