/*
 * Runs one SQL query that lists each distinct transport name in events as a TransportTarget.
 */
package query

import android.database.sqlite.SQLiteDatabase
import runtime.TransportTarget

/** Kind 23 lists the transport targets that have stored events. */
class SelectorFunction(val kind: Int) {
    /**
     * use closes the cursor even on failure; no events gives an empty list, in no guaranteed
     * order.
     */
    fun apply(database: SQLiteDatabase): Any? =
        database.rawQuery("SELECT DISTINCT transport_name FROM events", null).use { cursor ->
            val targets = ArrayList<TransportTarget>()
            while (cursor.moveToNext()) {
                targets.add(TransportTarget(cursor.getString(0)))
            }
            targets
        }
}
