// Stand-in for the Adjust attribution SDK: no attribution server is reached. The attribution and the deferred deep
// link exist only when the run or test itself plays the server's answer with Adjust.attribute.
package com.adjust.sdk

import android.content.Context
import android.net.Uri

data class AdjustAttribution(
    @JvmField var trackerToken: String? = null,
    @JvmField var campaign: String? = null,
    @JvmField var adgroup: String? = null
)

fun interface OnDeferredDeeplinkResponseListener {
    fun launchReceivedDeeplink(deeplink: Uri): Boolean
}

fun interface OnAttributionChangedListener {
    fun onAttributionChanged(attribution: AdjustAttribution)
}

fun interface OnAttributionReadListener {
    fun onAttributionRead(attribution: AdjustAttribution)
}

class AdjustConfig(val context: Context, val appToken: String, val environment: String) {
    internal var deferredDeeplinkListener: OnDeferredDeeplinkResponseListener? = null
    internal var attributionChangedListener: OnAttributionChangedListener? = null

    fun setOnDeferredDeeplinkResponseListener(listener: OnDeferredDeeplinkResponseListener) {
        deferredDeeplinkListener = listener
    }

    fun setOnAttributionChangedListener(listener: OnAttributionChangedListener) {
        attributionChangedListener = listener
    }
}

object Adjust {
    var config: AdjustConfig? = null
        private set
    private var attribution = AdjustAttribution()
    val globalCallbackParameters = mutableMapOf<String, String>()

    @JvmStatic
    fun initSdk(config: AdjustConfig) {
        this.config = config
    }

    @JvmStatic
    fun getAttribution(listener: OnAttributionReadListener) = listener.onAttributionRead(attribution)

    @JvmStatic
    fun addGlobalCallbackParameter(key: String, value: String) {
        globalCallbackParameters[key] = value
    }

    /**
     * Plays the attribution server's answer: sets the attribution, tells the attribution listener when it changed
     * and hands the deferred deep link, if any, to its listener.
     */
    @JvmStatic
    fun attribute(attribution: AdjustAttribution, deferredDeeplink: Uri?) {
        if (attribution != this.attribution) {
            this.attribution = attribution
            config?.attributionChangedListener?.onAttributionChanged(attribution)
        }
        if (deferredDeeplink != null) {
            config?.deferredDeeplinkListener?.launchReceivedDeeplink(deferredDeeplink)
        }
    }
}
