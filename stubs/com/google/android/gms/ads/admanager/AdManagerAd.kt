// Stand-in for Google Mobile Ads' Ad Manager request and banner view: a request keeps its keywords and custom
// targeting; a banner view is what the run or test places on an ad unit.
package com.google.android.gms.ads.admanager

import android.content.Context
import android.view.View
import com.google.android.gms.ads.AdSize

class AdManagerAdRequest private constructor(val keywords: Set<String>, val customTargeting: Map<String, List<String>>) {
    class Builder {
        private val keywords = mutableSetOf<String>()
        private val customTargeting = mutableMapOf<String, List<String>>()

        fun addKeyword(keyword: String) = apply { keywords += keyword }

        fun addCustomTargeting(key: String, values: List<String>) = apply { customTargeting[key] = values }

        fun build() = AdManagerAdRequest(keywords, customTargeting)
    }
}

/**
 * The size is fixed at construction here; the real view gets it from setAdSizes.
 */
class AdManagerAdView(context: Context, val adSize: AdSize) : View(context)

fun interface OnAdManagerAdViewLoadedListener {
    fun onAdManagerAdViewLoaded(adView: AdManagerAdView)
}
