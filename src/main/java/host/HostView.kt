/*
 * Open TextView subclass that adds no behaviour of its own.
 */
package host

import android.content.Context
import android.widget.TextView

open class HostView(context: Context) : TextView(context)
