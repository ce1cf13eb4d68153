// Stand-in for Google Mobile Ads' custom-format native ad and its image asset: the format id and the assets that
// the ad server (here the run or test that places the ad) sent.
package com.google.android.gms.ads.nativead

import android.net.Uri

class NativeCustomFormatAd(
    val customFormatId: String,
    private val texts: Map<String, CharSequence>,
    private val images: Map<String, NativeAd.Image> = emptyMap()
) {
    fun getText(assetName: String): CharSequence? = texts[assetName]

    fun getImage(assetName: String): NativeAd.Image? = images[assetName]

    fun interface OnCustomFormatAdLoadedListener {
        fun onCustomFormatAdLoaded(ad: NativeCustomFormatAd)
    }
}

object NativeAd {
    /**
     * Only a uri; the real image also offers a drawable and scale.
     */
    class Image(val uri: Uri?)
}
