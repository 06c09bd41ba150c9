/*
 * Bundles the class-to-encoder maps and null handling into a config, and JsonEncoder turns any
 * value into a JSON string with it, using a fresh writer and context on each call.
 */
package json

import encoding.EncodingException
import java.io.StringWriter

/** Writes the fields of an object with [JsonWriterContext.add]. */
fun interface ObjectEncoder {
    fun encode(value: Any, context: JsonWriterContext)
}

/** Gives the plain value written in place of an object. */
fun interface ValueEncoder {
    fun encode(value: Any): Any?
}

/**
 * A value with no object encoder for its exact class reaches the fallback, which by default throws
 * EncodingException naming that class.
 */
class EncoderConfig(
    val objectEncoders: Map<Class<*>, ObjectEncoder>,
    val valueEncoders: Map<Class<*>, ValueEncoder> = emptyMap(),
    val fallbackEncoder: ObjectEncoder = ObjectEncoder { value, _ ->
        throw EncodingException("Couldn't find encoder for type " + value.javaClass.name)
    },
    val ignoreNulls: Boolean = true,
)

class JsonEncoder(val config: EncoderConfig) {
    fun encode(value: Any?): String {
        val writer = StringWriter()
        val context = JsonWriterContext(
            writer, config.objectEncoders, config.valueEncoders, config.fallbackEncoder, config.ignoreNulls
        )
        context.add(value)
        context.finish()
        return writer.toString()
    }
}
