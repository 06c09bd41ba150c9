/*
 * Checks a_2 under Robolectric. Each test picks a kind number and an argument and checks the
 * result against real Android services, a loopback HTTP server or the SQLite store. Shadows preset
 * what the system managers report. The upload test starts its own server and stops it before its
 * last check. The store test moves a shared clock variable between calls, so its expected counts
 * and windows depend on the order of the calls.
 */
package com.yandex.div.core.dagger

import android.app.usage.UsageStatsManager
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.text.Layout
import android.view.View
import android.widget.TextView
import app.AppInstance
import channel.ChannelCall
import channel.ChannelReply
import com.sun.net.httpserver.HttpServer
import com.yandex.mobile.ads.flutter.banner.BannerAdCommandHandlerProvider
import com.yandex.mobile.ads.mediation.google.o1_2
import com.yandex.mobile.ads.mediation.google.p1_2
import common.CallResult
import component.QualifiedKey
import container.ComponentLookup
import controller.DefaultController
import extras.Extras
import histogram.ParsingHistogramReporter
import host.HostView
import io.appmetrica.analytics.impl.T5_2
import io.appmetrica.analytics.impl.g2_2
import io.appmetrica.analytics.location.impl.u_2
import json.EncoderConfig
import json.JsonEncoder
import metrics.ClientMetrics
import metrics.DropReason
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import provider.ObjectProvider
import sessions.SessionEvent
import store.SqlEventStore
import store.StoreConfig
import transport.HttpRequest
import transport.TransportBackend
import upload.RescheduleTask
import upload.UploadTask
import java.net.InetSocketAddress
import java.net.URL
import java.util.concurrent.Executor
import java.util.zip.GZIPInputStream

@RunWith(RobolectricTestRunner::class)
class A2Test {
    /**
     * Robolectric's application context provides the views, the system services and the store's
     * database file.
     */
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun bannerViewShowsTheAdUnitOfItsNetwork() {
        // The test expects kind 2 with a p1_2 and kind 1 with an o1_2 each to give a TextView
        // showing that banner's ad unit id.
        assertEquals("manager-unit", (a_2(2, p1_2("manager-unit")).a(context) as TextView).text.toString())
        assertEquals("admob-unit", (a_2(1, o1_2("admob-unit")).a(context) as TextView).text.toString())
    }

    @Test
    fun readsStandbyBucketAndLastKnownLocation() {
        val usage = context.getSystemService(UsageStatsManager::class.java)
        // The shadow presets the bucket the manager reports, so kind 6 must return
        // STANDBY_BUCKET_RARE.
        shadowOf(usage).setCurrentAppStandbyBucket(UsageStatsManager.STANDBY_BUCKET_RARE)
        assertEquals(UsageStatsManager.STANDBY_BUCKET_RARE, a_2(6, g2_2()).apply(usage))

        val locations = context.getSystemService(LocationManager::class.java)
        val location = Location("gps")
        // Only gps gets a location, so the network lookup below is expected to come back null.
        shadowOf(locations).setLastKnownLocation("gps", location)
        // The same Location object is expected back, not an equal one.
        assertSame(location, a_2(11, u_2("gps")).apply(locations))
        assertNull(a_2(11, u_2("network")).apply(locations))
    }

    @Test
    fun encodesSessionEventAsJsonBytes() {
        // Kind 3 is expected to return UTF-8 bytes, with fields in encoder order and the Long 42
        // written as a bare number.
        val bytes = a_2(3, Any()).apply(SessionEvent("s1", 42L)) as ByteArray
        assertEquals("{\"session_id\":\"s1\",\"timestamp_us\":42}", String(bytes, Charsets.UTF_8))
    }

    @Test
    fun uploadReportsStatusRedirectAndErrors() {
        // Port 0 lets the system choose a free loopback port, which is read back when base is
        // built.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        var body = ""
        var apiKey: String? = null
        server.createContext("/") { exchange ->
            when (exchange.requestURI.path) {
                "/ok" -> {
                    // The request body is expected to be gzip-compressed, so it is decompressed
                    // before the JSON text is compared.
                    body = GZIPInputStream(exchange.requestBody).reader().readText()
                    apiKey = exchange.requestHeaders.getFirst("X-Goog-Api-Key")
                    val answer = "{\"nextRequestMillis\":1500}".toByteArray()
                    // The answer's nextRequestMillis of 1500 is expected to reach the result.
                    exchange.sendResponseHeaders(200, answer.size.toLong())
                    exchange.responseBody.write(answer)
                }
                "/moved" -> {
                    exchange.responseHeaders.add("Location", "http://127.0.0.1/next")
                    // A length of -1 makes HttpServer send no body, and the Location header is
                    // expected to become redirectUrl.
                    exchange.sendResponseHeaders(302, -1)
                }
                else -> exchange.sendResponseHeaders(404, -1)
            }
            // Closing each exchange ends the response, so the client is not left waiting.
            exchange.close()
        }
        server.start()
        val base = "http://127.0.0.1:${server.address.port}"
        // With no object encoders, maps and numbers still encode, but a plain Any() reaches the
        // throwing fallback.
        val upload = a_2(0, TransportBackend(JsonEncoder(EncoderConfig(emptyMap())), 5000))
        // ignoreNulls defaults to true, so the null "b" is skipped and the expected body is
        // {"a":1}.
        val json = mapOf("a" to 1, "b" to null)
        try {
            val ok = upload.perform(HttpRequest(URL("$base/ok"), json, "key-1"))
            assertEquals(200, ok.code)
            assertEquals(1500L, ok.nextRequestMillis)
            assertEquals("{\"a\":1}", body)
            assertEquals("key-1", apiKey)

            val moved = upload.perform(HttpRequest(URL("$base/moved"), json, null))
            assertEquals(302, moved.code)
            assertEquals(URL("http://127.0.0.1/next"), moved.redirectUrl)
            assertEquals(404, upload.perform(HttpRequest(URL("$base/missing"), json, null)).code)
            // Any() makes the fallback throw EncodingException, and the test expects that to be
            // reported as code 400 rather than thrown.
            assertEquals(400, upload.perform(HttpRequest(URL("$base/ok"), Any(), null)).code)
        } finally {
            // The server is stopped in finally, so a failed assertion does not leave the port
            // open.
            server.stop(0)
        }
        // With the server gone the connection fails, and the test expects code 500 instead of an
        // exception.
        assertEquals(500, upload.perform(HttpRequest(URL("$base/ok"), json, null)).code)
    }

    @Test
    fun factoryBuildsControllerFromTheContainer() {
        // Runs work on the calling thread; only the executor's identity is checked.
        val executor = Executor { it.run() }
        val publisher = ObjectProvider { null }
        val key = QualifiedKey("background", Executor::class.java)
        // fetch returns the context for Context and an AppInstance for any other type; only the
        // background qualifier finds the executor.
        val lookup = object : ComponentLookup {
            override fun fetch(type: Class<*>): Any? =
                if (type == Context::class.java) context else AppInstance("instance-1")
            override fun <T> fetchAll(type: Class<T>): Set<T> = emptySet()
            override fun fetchProvider(type: Class<*>): ObjectProvider = publisher
            override fun fetchQualified(key: QualifiedKey): Any? = if (key.qualifier == "background") executor else null
        }
        val controller = a_2(0, key).create(lookup) as DefaultController
        // The controller's key is expected to be the AppInstance's key string.
        assertEquals("instance-1", controller.instanceKey)
        assertSame(context, controller.context)
        assertSame(publisher, controller.infoPublisher)
        assertSame(executor, controller.executor)
    }

    @Test
    fun dropsOldEventsCountsThemReschedulesAndResetsMetrics() {
        // The store's clock reads this variable, so each later assignment moves time for every
        // following call.
        var now = 1_000L
        val store = SqlEventStore(context, { now }, StoreConfig(600_000L))
        // Opening the database here runs onCreate while now is 1000, which seeds the last upload
        // time.
        val database = store.database()
        fun insert(transport: String, timestamp: Long) =
            database.execSQL("INSERT INTO events VALUES (?, ?, NULL)", arrayOf(transport, timestamp))
        // With a maximum age of 600000 and now at 1000000 the cut-off is 400000, so the event at
        // 100 is dropped.
        now = 1_000_000L
        insert("a", 100L)
        assertEquals(1, a_2(15, store).execute())
        insert("a", 200L)
        insert("b", 300L)
        insert("b", 400_000L)
        // The events at 200 and 300 are dropped, and the one at 400000, exactly at the maximum
        // age, is expected to stay, which gives 2.
        assertEquals(2, a_2(15, store).execute())

        val metrics = a_2(14, store).execute() as ClientMetrics
        // Drop counts per source add up across calls: a was dropped once and then once more, and b
        // once.
        val dropped = metrics.sourceMetrics.associate { it.logSource to it.dropped[DropReason.MESSAGE_TOO_OLD] }
        assertEquals(mapOf("a" to 2L, "b" to 1L), dropped)
        // The window runs from the seeded upload time of 1000 to the current clock.
        assertEquals(1_000L..1_000_000L, metrics.timeWindow)

        val scheduled = mutableListOf<String>()
        a_2(0, RescheduleTask(store) { target, attempt, force -> scheduled += "${target.name} $attempt $force" })
            .execute()
        // Only b still has a stored event, so only b is expected to be rescheduled, as attempt 1
        // and not forced.
        assertEquals(listOf("b 1 false"), scheduled)

        now = 2_000_000L
        // After kind 16 runs at 2000000, the drop counts are expected to be cleared and the upload
        // time moved to now.
        a_2(16, UploadTask(store)).execute()
        val reset = a_2(14, store).execute() as ClientMetrics
        assertEquals(emptyList<Any>(), reset.sourceMetrics)
        // Both ends equal now because the stored upload time was just reset to 2000000.
        assertEquals(2_000_000L..2_000_000L, reset.timeWindow)
    }

    @Test
    fun providesReporterAndTextLayoutOnceLaidOut() {
        val reporter = object : ParsingHistogramReporter {}
        // Kind 0 with a reporter is expected to return that same object.
        assertSame(reporter, a_2(0, reporter).get())

        val host = HostView(context)
        host.text = "hello"
        val layout = a_2(host, Extras())
        // A TextView has no Layout until it is measured, so get first returns null.
        assertNull(layout.get())
        // An exact width of 200 and an unspecified height make the view build its text layout, and
        // layout then uses the measured height.
        host.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED)
        host.layout(0, 0, 200, host.measuredHeight)
        assertEquals("hello", (layout.get() as Layout).text.toString())
    }

    @Test
    fun answersChannelCallsAndRunsCallbacks() {
        val answers = mutableListOf<Any?>()
        val result = object : CallResult {
            override fun success(result: Any?) { answers += result }
            override fun notImplemented() { answers += "not implemented" }
        }
        val handlers = mapOf<String, (Any?) -> Any?>("load" to { "loaded $it" })
        // The load handler gets the argument 7, so success is expected with "loaded 7".
        a_2(0, BannerAdCommandHandlerProvider(handlers)).onCall(ChannelCall("load", 7), result)
        // The reply is expected to carry null.
        a_2(0, ChannelReply { answers += "replied $it" }).onInitializationCompleted()
        // The runnable is expected to run at once, before the assertion.
        a_2(0, T5_2 { answers += "waited" }).onWaitFinished()
        // The list order records the order in which the three steps ran.
        assertEquals(listOf("loaded 7", "replied null", "waited"), answers)
    }
}
