// Stand-in for Amazon's Transparent Ad Marketplace (TAM) SDK: no bid server is reached. A request fails with no
// fill unless the run or test itself set the answer in DTBAdRequest.answer.
package com.amazon.device.ads

class AdError(val message: String)

class DTBAdResponse(val defaultDisplayAdsRequestCustomParams: Map<String, List<String>>)

interface DTBAdCallback {
    fun onFailure(adError: AdError)

    fun onSuccess(adResponse: DTBAdResponse)
}

class DTBAdSize(val width: Int, val height: Int, val slotUUID: String)

class DTBAdRequest {
    private val sizes = mutableListOf<DTBAdSize>()

    fun setSizes(vararg sizes: DTBAdSize) {
        this.sizes += sizes
    }

    fun loadAd(callback: DTBAdCallback) {
        val response = answer
        // Calls back inside loadAd, unlike the real SDK, which answers asynchronously.
        if (response != null && sizes.isNotEmpty()) callback.onSuccess(response) else callback.onFailure(AdError("No fill"))
    }

    companion object {
        var answer: DTBAdResponse? = null
    }
}
