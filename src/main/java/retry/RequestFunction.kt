/*
 * Performs one request from any input and yields a W1_2, or throws IOException.
 */
package retry

import com.google.android.gms.internal.ads.W1_2
import java.io.IOException

fun interface RequestFunction {
    @Throws(IOException::class)
    fun perform(input: Any?): W1_2
}
