/*
 * Unchecked exception thrown when a value has no usable JSON encoder.
 */
package encoding

class EncodingException(message: String) : RuntimeException(message)
