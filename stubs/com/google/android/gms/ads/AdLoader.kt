// Stand-in for Google Mobile Ads' ad loader: no ad server is reached. A request for an ad unit is answered with the
// ad that the run or test placed on that unit (AdLoader.placeAd), when the loader asked for its kind, else it
// fails with no fill.
package com.google.android.gms.ads

import android.content.Context
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.google.android.gms.ads.admanager.OnAdManagerAdViewLoadedListener
import com.google.android.gms.ads.nativead.NativeCustomFormatAd

data class AdSize(val width: Int, val height: Int)

class LoadAdError(val code: Int, val message: String)

abstract class AdListener {
    open fun onAdFailedToLoad(error: LoadAdError) {}
}

class AdLoader private constructor(private val builder: Builder) {

    /**
     * Answers inside loadAd, before it returns, whereas the real loader calls its listeners
     * asynchronously; requests and placeAd exist only in this stub.
     */
    fun loadAd(request: AdManagerAdRequest) {
        requests[builder.adUnitId] = request
        val ad = placedAds[builder.adUnitId]
        val formatListener = (ad as? NativeCustomFormatAd)?.let { builder.formatListeners[it.customFormatId] }
        val bannerListener = builder.bannerListener
        when {
            formatListener != null -> formatListener.onCustomFormatAdLoaded(ad as NativeCustomFormatAd)
            ad is AdManagerAdView && bannerListener != null && ad.adSize in builder.bannerSizes ->
                bannerListener.onAdManagerAdViewLoaded(ad)
            else -> builder.adListener?.onAdFailedToLoad(LoadAdError(ERROR_CODE_NO_FILL, "No fill."))
        }
    }

    class Builder(context: Context, internal val adUnitId: String) {
        internal val formatListeners = mutableMapOf<String, NativeCustomFormatAd.OnCustomFormatAdLoadedListener>()
        internal var bannerListener: OnAdManagerAdViewLoadedListener? = null
        internal var bannerSizes = listOf<AdSize>()
        internal var adListener: AdListener? = null

        fun forCustomFormatAd(formatId: String, listener: NativeCustomFormatAd.OnCustomFormatAdLoadedListener) =
            apply { formatListeners[formatId] = listener }

        fun forAdManagerAdView(listener: OnAdManagerAdViewLoadedListener, vararg sizes: AdSize) = apply {
            bannerListener = listener
            bannerSizes = sizes.toList()
        }

        fun withAdListener(listener: AdListener) = apply { adListener = listener }

        fun build() = AdLoader(this)
    }

    companion object {
        const val ERROR_CODE_NO_FILL = 3
        private val placedAds = mutableMapOf<String, Any>()

        /** The last request made for each ad unit. */
        val requests = mutableMapOf<String, AdManagerAdRequest>()

        /** Places [ad], a [NativeCustomFormatAd] or an [AdManagerAdView], on [adUnitId]. */
        @JvmStatic
        fun placeAd(adUnitId: String, ad: Any) {
            placedAds[adUnitId] = ad
        }
    }
}
