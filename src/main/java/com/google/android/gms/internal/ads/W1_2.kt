package com.google.android.gms.internal.ads

import java.net.URL

/** The outcome of one upload: the HTTP status, the redirect URL and the wait before the next request. */
class W1_2(@JvmField val code: Int, @JvmField val redirectUrl: URL?, @JvmField val nextRequestMillis: Long)
