// Stand-in for mediated Google banners; the ad service is not rebuilt here, each banner is a
// plain TextView showing its ad unit id.
package com.yandex.mobile.ads.mediation.google

import android.content.Context
import android.view.View
import android.widget.TextView

fun interface g0_2 {
    fun a(context: Context): View
}

/** An Ad Manager banner. */
class p1_2(val adUnitId: String)

/** An AdMob banner. */
class o1_2(val adUnitId: String)

object d_2 {
    @JvmStatic
    fun b(banner: p1_2, context: Context): View = TextView(context).apply { text = banner.adUnitId }

    @JvmStatic
    fun c(banner: o1_2, context: Context): View = TextView(context).apply { text = banner.adUnitId }
}
