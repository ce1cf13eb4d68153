// Stand-in for Google Play services' advertising id client: the device has no advertising id unless the run or
// test itself sets one in AdvertisingIdClient.info.
package com.google.android.gms.ads.identifier

import android.content.Context

object AdvertisingIdClient {
    class Info(val id: String?, val isLimitAdTrackingEnabled: Boolean)

    var info = Info(null, false)

    @JvmStatic
    fun getAdvertisingIdInfo(context: Context): Info = info
}
