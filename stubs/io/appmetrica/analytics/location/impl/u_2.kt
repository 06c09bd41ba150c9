// Replacement for the analytics SDK's location reader, which cannot be had here.
package io.appmetrica.analytics.location.impl

import android.location.Location
import android.location.LocationManager

/** Reads the last known location of [provider]. */
class u_2(val provider: String) {
    companion object {
        @JvmStatic
        fun a(reader: u_2, manager: LocationManager): Location? = manager.getLastKnownLocation(reader.provider)
    }
}
