package upload

import runtime.TransportTarget
import store.SqlEventStore

/** Handed in by whoever makes the task. */
fun interface Scheduler {
    fun schedule(target: TransportTarget, attempt: Int, force: Boolean)
}

class RescheduleTask(val eventStore: SqlEventStore, val scheduler: Scheduler)

class UploadTask(val metricsStore: SqlEventStore)
