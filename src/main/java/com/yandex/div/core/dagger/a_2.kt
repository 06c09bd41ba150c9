/*
 * Routes many unrelated callback interfaces through one object. The constructor stores an integer
 * kind and a target, and each interface method casts target to the type it expects. Where several
 * operations share one method, that method switches on kind to pick one. A kind that does not
 * match the target's real type fails with ClassCastException at the cast. The two largest paths
 * are perform, which posts a gzipped JSON request and turns the outcome into a W1_2 of status,
 * redirect URL and delay, and execute, which runs SQLite transactions on an event store or
 * reschedules uploads.
 */
package com.yandex.div.core.dagger

import channel.ChannelCall
import channel.ChannelCallHandler
import channel.ChannelReply

import app.AppInstance

import component.InstanceFactory
import component.QualifiedKey

import supplier.ObjectSupplier

import android.app.usage.UsageStatsManager
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.location.LocationManager
import android.util.Log
import android.view.View
import android.widget.TextView

import com.google.android.gms.internal.ads.W1_2
import com.yandex.mobile.ads.common.InitializationListener
import com.yandex.mobile.ads.flutter.banner.BannerAdCommandHandlerProvider
import com.yandex.mobile.ads.flutter.banner.BannerAdViewFactory
import com.yandex.mobile.ads.flutter.common.command.MobileAdsCommandHandler
import com.yandex.mobile.ads.mediation.google.d_2
import com.yandex.mobile.ads.mediation.google.g0_2
import com.yandex.mobile.ads.mediation.google.o1_2
import com.yandex.mobile.ads.mediation.google.p1_2

import query.SelectorFunction

import container.ComponentLookup

import json.JsonWriterContext

import io.appmetrica.analytics.coreapi.internal.backport.FunctionWithThrowable
import io.appmetrica.analytics.coreapi.internal.servicecomponents.ActivationBarrierCallback
import io.appmetrica.analytics.impl.E2_2
import io.appmetrica.analytics.impl.T5_2
import io.appmetrica.analytics.impl.g2_2
import io.appmetrica.analytics.location.impl.u_2

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.Executor
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

import transport.HttpRequest
import transport.TransportBackend

import payload.LogResponse

import runtime.TransportTarget

import sessions.SessionEvent
import sessions.SessionEvents

import upload.RescheduleTask
import upload.UploadTask

import store.SqlEventStore

import sync.GuardedAction

import common.CallResult
import controller.DefaultController
import controller.Participant
import cursor.CursorCallback
import encoding.EncodingException
import extras.Extras
import histogram.ParsingHistogramReporter
import host.HostView
import info.InfoPublisher
import logging.Logging
import metrics.ClientMetrics
import metrics.ClientMetricsBuilder
import metrics.DropReason
import provider.ObjectProvider
import retry.RequestFunction

/**
 * Shared callback object; [kind] selects which of the delegated operations runs on [target].
 */
class a_2(
    @JvmField val kind: Int,
    @JvmField val target: Any,
) : ObjectProvider, ChannelCallHandler, g0_2, ObjectSupplier, InitializationListener, FunctionWithThrowable,
    ActivationBarrierCallback, InstanceFactory, RequestFunction, GuardedAction {

    /**
     * Fixes kind at 4 and keeps only host, while extras is not stored. Kind 4 matches none of the
     * explicit cases, so apply, execute and get take their fallback branches for this object.
     */
    constructor(host: HostView, extras: Extras) : this(4, host)

    /**
     * Kind 2 builds the view from target as p1_2, and every other kind casts target to o1_2.
     */
    override fun a(context: Context): View {
        return if (kind == 2) {
            d_2.b(target as p1_2, context)
        } else {
            d_2.c(target as o1_2, context)
        }
    }

    /**
     * Kinds 6 and 11 hand the input, cast to a system service, to helper calls. Any other kind
     * treats input as a SessionEvent, encodes it with the session encoder and returns the encoded
     * string's UTF-8 bytes.
     */
    override fun apply(input: Any?): Any? {
        return when (kind) {
            6 -> E2_2.b(target as g2_2, input as UsageStatsManager)
            11 -> u_2.a(target as u_2, input as LocationManager)
            else -> {
                val event = input as SessionEvent
                val encoded = SessionEvents.SESSION_EVENT_ENCODER.encode(event)
                Log.d("EventGDTLogger", "Session Event Type: SESSION_START")
                encoded.toByteArray(Charsets.UTF_8)
            }
        }
    }

    /**
     * Only failures while writing the body are caught below. Opening the connection, reading the
     * status and parsing the response can still throw IOException to the caller.
     */
    @Throws(IOException::class)
    override fun perform(input: Any?): W1_2 {
        val request = input as HttpRequest
        val backend = target as TransportBackend
        val url = request.url
        val requestTag = Logging.tagFor("CctTransportBackend")
        if (Log.isLoggable(requestTag, Log.INFO)) {
            Log.i(requestTag, String.format("Making request to: %s", url))
        }
        // openConnection does not connect yet. The connection opens when outputStream is first
        // requested inside the try, which is why ConnectException and UnknownHostException are
        // caught there.
        val urlConnection = request.url.openConnection() as HttpURLConnection
        // The connect timeout is fixed at 30 000 ms, while the read timeout comes from the
        // backend.
        urlConnection.connectTimeout = 30000
        urlConnection.readTimeout = backend.readTimeout
        urlConnection.doOutput = true
        // Redirects are not followed automatically, so the Location header can be handed back to
        // the caller instead.
        urlConnection.instanceFollowRedirects = false
        urlConnection.requestMethod = "POST"
        urlConnection.setRequestProperty("User-Agent", "datatransport/3.3.0 android/")
        // The headers announce a gzipped JSON body and accept a gzipped reply, so the body written
        // below must go through a GZIPOutputStream.
        urlConnection.setRequestProperty("Content-Encoding", "gzip")
        urlConnection.setRequestProperty("Content-Type", "application/json")
        urlConnection.setRequestProperty("Accept-Encoding", "gzip")
        val apiKey = request.apiKey
        // This header is sent only when the request carries an API key.
        if (apiKey != null) {
            urlConnection.setRequestProperty("X-Goog-Api-Key", apiKey)
        }
        try {
            // Both streams are closed by use, so the gzip trailer is written before the response
            // is requested. The writer itself is only flushed, not closed.
            urlConnection.outputStream.use { outputStream ->
                GZIPOutputStream(outputStream).use { gzipStream ->
                    val encoderHolder = backend.encoderHolder
                    val body = request.requestBody
                    val bufferedWriter =
                        BufferedWriter(OutputStreamWriter(gzipStream))
                    val config = encoderHolder.config
                    // The JSON writer is built from the backend's encoder config, so that config
                    // decides which encoders run and whether null fields are skipped.
                    val writerContext = JsonWriterContext(
                        bufferedWriter,
                        config.objectEncoders,
                        config.valueEncoders,
                        config.fallbackEncoder,
                        config.ignoreNulls
                    )
                    writerContext.add(body)
                    writerContext.finish()
                    // finish completes the JSON output, and flush pushes the buffered characters
                    // into the gzip stream before that stream is closed.
                    writerContext.writer.flush()
                }
            }
        } catch (e: ConnectException) {
            // Connection failures come back as a 500 result with no redirect and a zero delay, so
            // the caller gets a value rather than an exception.
            Logging.error("CctTransportBackend", "Couldn't open connection, returning with 500", e)
            return W1_2(HttpURLConnection.HTTP_INTERNAL_ERROR, null, 0L)
        } catch (e: UnknownHostException) {
            Logging.error("CctTransportBackend", "Couldn't open connection, returning with 500", e)
            return W1_2(HttpURLConnection.HTTP_INTERNAL_ERROR, null, 0L)
        } catch (e: EncodingException) {
            // EncodingException is listed before the general IOException, so it is matched first.
            // Any other I/O error while writing the body is also mapped to 400.
            Logging.error("CctTransportBackend", "Couldn't encode request, returning with 400", e)
            return W1_2(HttpURLConnection.HTTP_BAD_REQUEST, null, 0L)
        } catch (e: IOException) {
            Logging.error("CctTransportBackend", "Couldn't encode request, returning with 400", e)
            return W1_2(HttpURLConnection.HTTP_BAD_REQUEST, null, 0L)
        }
        // Reading responseCode sends the request and waits for the status line. An IOException
        // here is not caught and propagates.
        val responseCode = urlConnection.responseCode
        val statusTag = Logging.tagFor("CctTransportBackend")
        if (Log.isLoggable(statusTag, Log.INFO)) {
            Log.i(statusTag, String.format("Status Code: %d", responseCode))
        }
        Logging.debug(
            "CctTransportBackend",
            "Content-Type: %s",
            urlConnection.getHeaderField("Content-Type")
        )
        Logging.debug(
            "CctTransportBackend",
            "Content-Encoding: %s",
            urlConnection.getHeaderField("Content-Encoding")
        )
        // Statuses 302, 301 and 307 skip this block and reach the Location handling below. For
        // example, a 307 returns that status, the parsed Location URL and a zero delay.
        if (responseCode != HttpURLConnection.HTTP_MOVED_TEMP && responseCode != HttpURLConnection.HTTP_MOVED_PERM &&
            responseCode != 307
        ) {
            // Any other non-200 status returns just the code, and no body is read.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                return W1_2(responseCode, null, 0L)
            }
            // On 200 the body is gunzipped only when the reply's Content-Encoding says gzip, then
            // parsed as a LogResponse. Its nextRequestMillis becomes the third value of the
            // result.
            urlConnection.inputStream.use { rawStream ->
                val stream =
                    if ("gzip" == urlConnection.getHeaderField("Content-Encoding")) GZIPInputStream(rawStream) else rawStream
                stream.use { responseStream ->
                    val nextRequestMillis =
                        LogResponse.fromJson(BufferedReader(InputStreamReader(responseStream))).nextRequestMillis
                    return W1_2(responseCode, null, nextRequestMillis)
                }
            }
        }
        // In the redirect case the Location header is parsed into a URL and returned with the
        // redirect status.
        val location = urlConnection.getHeaderField("Location")
        return W1_2(responseCode, URL(location), 0L)
    }

    /**
     * Assembles a DefaultController from the container: the context, the app instance's key, all
     * registered Participant instances, a provider for InfoPublisher, and the executor registered
     * under the qualified key held in target.
     */
    override fun create(container: ComponentLookup): Any {
        return DefaultController(
            container.fetch(Context::class.java) as Context,
            (container.fetch(AppInstance::class.java) as AppInstance).instanceKey(),
            container.fetchAll(Participant::class.java),
            container.fetchProvider(InfoPublisher::class.java),
            container.fetchQualified(target as QualifiedKey) as Executor
        )
    }

    /**
     * Runs one guarded action chosen by kind. Kinds 14, 15 and 16 each work inside one SQLite
     * transaction that is ended in finally, so an exception before setTransactionSuccessful leaves
     * nothing committed.
     */
    override fun execute(): Any? {
        return when (kind) {
            14 -> {
                val store = target as SqlEventStore
                // The builder and map are handed to the cursor callback together with the store,
                // and the value withCursor returns is cast to ClientMetrics.
                val builder = ClientMetricsBuilder()
                builder.timeWindow = null
                builder.sourceMetrics = ArrayList()
                builder.globalMetrics = null
                builder.namespace = ""
                val map = HashMap<Any?, Any?>()
                val database: SQLiteDatabase = store.database()
                database.beginTransaction()
                val metrics = try {
                    val result = SqlEventStore.withCursor(
                        database.rawQuery(
                            "SELECT log_source, reason, events_dropped_count FROM log_event_dropped",
                            arrayOf<String>()
                        ), CursorCallback(store, map, builder, 7)
                    ) as ClientMetrics
                    // The transaction is marked successful only after the query and callback
                    // complete. A failure skips this line, and endTransaction then rolls back.
                    database.setTransactionSuccessful()
                    result
                } finally {
                    database.endTransaction()
                }
                metrics
            }
            15 -> {
                val store = target as SqlEventStore
                // Events older than maxAgeMillis expire. For example, with now at 10 000 and a max
                // age of 3 000 the cutoff is 7 000, so rows stamped before 7 000 are counted and
                // removed.
                val cutoff = store.clock.now() - store.config.maxAgeMillis
                val database: SQLiteDatabase = store.database()
                database.beginTransaction()
                val deleted = try {
                    val args = arrayOf(cutoff.toString())
                    // Rows are counted per transport before the delete, so each transport's drop
                    // record receives the number of its rows that the delete below removes under
                    // the same cutoff and transaction.
                    val cursor: Cursor = database.rawQuery(
                        "SELECT COUNT(*), transport_name FROM events WHERE timestamp_ms < ? GROUP BY transport_name",
                        args
                    )
                    try {
                        while (cursor.moveToNext()) {
                            val count = cursor.getInt(0)
                            val transportName = cursor.getString(1)
                            store.recordDropped(count, DropReason.MESSAGE_TOO_OLD, transportName)
                        }
                    } finally {
                        cursor.close()
                    }
                    // The delete uses the same args array as the count query, so both select the
                    // same rows. The deleted row count is what this kind returns.
                    val deletedRows = database.delete("events", "timestamp_ms < ?", args)
                    database.setTransactionSuccessful()
                    deletedRows
                } finally {
                    database.endTransaction()
                }
                deleted
            }
            16 -> {
                // Kind 16 clears all dropped-event rows and stamps the current time as the last
                // metrics upload. Both happen in one transaction, so they commit together.
                val store = (target as UploadTask).metricsStore
                val database: SQLiteDatabase = store.database()
                database.beginTransaction()
                try {
                    database.compileStatement("DELETE FROM log_event_dropped").execute()
                    database.compileStatement("UPDATE global_log_event_state SET last_metrics_upload_ms=" + store.clock.now())
                        .execute()
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
                null
            }
            else -> {
                // The fallback asks the event store for transport targets and passes each one to
                // the scheduler with the fixed arguments 1 and false.
                val task = target as RescheduleTask
                @Suppress("UNCHECKED_CAST")
                for (transportTarget in task.eventStore.query(SelectorFunction(23)) as Iterable<TransportTarget>) {
                    task.scheduler.schedule(transportTarget, 1, false)
                }
                null
            }
        }
    }

    /**
     * Kind 0 returns target itself as a ParsingHistogramReporter. Any other kind returns the
     * TextView's current layout, which can be null before the view has been laid out.
     */
    override fun get(): Any? {
        return if (kind == 0) {
            target as ParsingHistogramReporter
        } else {
            (target as TextView).layout
        }
    }

    /**
     * Forwards each channel call and its result to the banner view factory together with the
     * provider held in target.
     */
    override fun onCall(call: ChannelCall, result: CallResult) {
        BannerAdViewFactory.a(target as BannerAdCommandHandlerProvider, call, result)
    }

    /**
     * Once ads initialization completes, the reply held in target is handed to
     * MobileAdsCommandHandler.
     */
    override fun onInitializationCompleted() = MobileAdsCommandHandler.a(target as ChannelReply)

    /**
     * Called when the activation barrier lifts, this method delegates with target cast to T5_2.
     */
    override fun onWaitFinished() = T5_2.a(target as T5_2)
}
