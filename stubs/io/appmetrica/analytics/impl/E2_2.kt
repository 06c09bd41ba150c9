// Replacement for parts of the analytics SDK, which cannot be had here.
package io.appmetrica.analytics.impl

import android.app.usage.UsageStatsManager

/** Collects the app's standby bucket. */
class g2_2

object E2_2 {
    @JvmStatic
    fun b(collector: g2_2, manager: UsageStatsManager): Any? = manager.appStandbyBucket
}

/** Work that waits for the activation barrier. */
class T5_2(private val work: Runnable) {
    companion object {
        @JvmStatic
        fun a(waiting: T5_2) = waiting.work.run()
    }
}
