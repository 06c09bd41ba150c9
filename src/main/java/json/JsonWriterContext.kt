/*
 * Streams a value as JSON into a Writer through android.util.JsonWriter, recursing through
 * collections, maps and encoders; object encoders call add(name, value) back on the same context
 * to write fields.
 */
package json

import android.util.JsonWriter
import java.io.Writer

class JsonWriterContext(
    val writer: Writer,
    private val objectEncoders: Map<Class<*>, ObjectEncoder>,
    private val valueEncoders: Map<Class<*>, ValueEncoder>,
    private val fallbackEncoder: ObjectEncoder,
    private val ignoreNulls: Boolean,
) {
    private val jsonWriter = JsonWriter(writer)

    fun add(value: Any?): JsonWriterContext {
        // Encoders are looked up by exact runtime class, so a subclass never picks up its parent's
        // encoder.
        val valueEncoder = value?.let { valueEncoders[it.javaClass] }
        when {
            value == null -> jsonWriter.nullValue()
            value is String -> jsonWriter.value(value)
            value is Boolean -> jsonWriter.value(value)
            value is Number -> jsonWriter.value(value)
            value is Collection<*> -> {
                jsonWriter.beginArray()
                value.forEach { add(it) }
                jsonWriter.endArray()
            }
            value is Map<*, *> -> {
                jsonWriter.beginObject()
                // Entries pass through add(name, item), so {"a":1,"b":null} becomes {"a":1} under
                // ignoreNulls; keys are written with toString.
                value.forEach { (name, item) -> add(name.toString(), item) }
                jsonWriter.endObject()
            }
            // The encoder's result is encoded again, so it may itself be a map, a list or null.
            valueEncoder != null -> add(valueEncoder.encode(value))
            else -> {
                jsonWriter.beginObject()
                (objectEncoders[value.javaClass] ?: fallbackEncoder).encode(value, this)
                jsonWriter.endObject()
            }
        }
        return this
    }

    /** Writes one field; none when [value] is null and nulls are ignored. */
    fun add(name: String, value: Any?): JsonWriterContext {
        if (value == null && ignoreNulls) return this
        jsonWriter.name(name)
        return add(value)
    }

    fun finish() {
        jsonWriter.flush()
    }
}
