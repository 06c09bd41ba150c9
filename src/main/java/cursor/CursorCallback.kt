package cursor

import android.database.Cursor
import metrics.ClientMetricsBuilder
import metrics.DropReason
import metrics.SourceMetrics
import store.SqlEventStore

/**
 * Kind 7 reads rows of (log_source, reason, events_dropped_count), groups them by source in [map]
 * and builds the metrics from the last upload to now.
 */
class CursorCallback(
    private val store: SqlEventStore,
    private val map: MutableMap<Any?, Any?>,
    private val builder: ClientMetricsBuilder,
    val kind: Int,
) {
    @Suppress("UNCHECKED_CAST")
    fun apply(cursor: Cursor): Any? {
        while (cursor.moveToNext()) {
            val dropped = map.getOrPut(cursor.getString(0)) { HashMap<DropReason, Long>() } as MutableMap<DropReason, Long>
            dropped[DropReason.valueOf(cursor.getString(1))] = cursor.getLong(2)
        }
        for ((source, dropped) in map) {
            builder.sourceMetrics.add(SourceMetrics(source as String, dropped as Map<DropReason, Long>))
        }
        builder.timeWindow = store.lastMetricsUploadMillis()..store.clock.now()
        return builder.build()
    }
}
