/*
 * Keeps stored events, per-source drop counts and the last metrics upload time in one SQLite
 * database opened through SQLiteOpenHelper. Selector functions run against the open database
 * through query, while withCursor hands a cursor to a CursorCallback and closes it afterwards.
 */
package store

import android.content.Context
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import cursor.CursorCallback
import metrics.DropReason
import query.SelectorFunction

/**
 * Supplies the current time in milliseconds, compared with timestamp_ms and stored as the upload
 * time.
 */
fun interface Clock {
    fun now(): Long
}

/** Events older than [maxAgeMillis] are dropped. */
class StoreConfig(val maxAgeMillis: Long)

/** Stored events and the counts of dropped ones, in one database file. */
class SqlEventStore(context: Context, val clock: Clock, val config: StoreConfig) :
    SQLiteOpenHelper(context, "events.db", null, 1) {

    /**
     * Runs only when the database file does not exist yet, at the first database() call rather
     * than at construction.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE events (transport_name TEXT NOT NULL, timestamp_ms INTEGER NOT NULL, payload BLOB)")
        db.execSQL(
            "CREATE TABLE log_event_dropped (log_source TEXT, reason TEXT, events_dropped_count INTEGER, " +
                "PRIMARY KEY (log_source, reason))"
        )
        db.execSQL("CREATE TABLE global_log_event_state (last_metrics_upload_ms INTEGER)")
        // Seeds the single upload-time row with the clock at creation, which
        // lastMetricsUploadMillis reads back.
        db.execSQL("INSERT INTO global_log_event_state VALUES (?)", arrayOf(clock.now()))
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun database(): SQLiteDatabase = writableDatabase

    /** Adds [count] to the events of [transportName] dropped for [reason]. */
    fun recordDropped(count: Int, reason: DropReason, transportName: String) {
        // Upserts on (log_source, reason), so adding 2 and then 3 for one pair leaves 5.
        database().execSQL(
            "INSERT INTO log_event_dropped VALUES (?, ?, ?) ON CONFLICT (log_source, reason) " +
                "DO UPDATE SET events_dropped_count = events_dropped_count + excluded.events_dropped_count",
            arrayOf<Any>(transportName, reason.name, count)
        )
    }

    fun lastMetricsUploadMillis(): Long =
        DatabaseUtils.longForQuery(database(), "SELECT last_metrics_upload_ms FROM global_log_event_state", null)

    fun query(function: SelectorFunction): Any? = function.apply(database())

    companion object {
        /** Runs [callback] on [cursor], then closes it. */
        @JvmStatic
        fun withCursor(cursor: Cursor, callback: CursorCallback): Any? = cursor.use { callback.apply(it) }
    }
}
