/*
 * The feed item model. Its type string decides which kind it is through the is-checks, and its ad
 * fields tie it to an ad holder, an ad and rendered ad views when it shows an ad. Items nest
 * through items for groups, and FeedItemStream carries one feed's list of items.
 */
package flipboard.model

import android.net.Uri
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.google.android.gms.ads.nativead.NativeCustomFormatAd
import flipboard.service.AdService

class FeedItem(var id: String? = null, var type: String? = null, var title: String? = null) {
    var remoteid: String? = null
    var service: String? = null
    var items: List<FeedItem>? = null
    var width: Int? = null
    var height: Int? = null
    var availableImage: Image? = null
    var groupRenderHints: FeedItemRenderHints? = null

    /**
     * Set on an item that shows an ad. BrandSafetyFilter reads this holder's keys to judge the
     * items placed near it.
     */
    var adHolder: AdService.AdHolder? = null
    var flintAd: FlintAd? = null
    var dfp_unit_id: String? = null
    var dfpNativeCustomTemplateAd: NativeCustomFormatAd? = null
    var dfpAdView: AdManagerAdView? = null
    var brandSafetyAd: String? = null

    var advertiserName: String? = null
    var presentedBy: String? = null
    var authorURL: String? = null
    var authorUsername: String? = null
    var sponsoredBy: String? = null
    var sponsorUrl: String? = null
    var sponsoredItemLogoImageUrlDarkMode: Uri? = null
    var sponsoredItemLogoImageUrlLightMode: Uri? = null
    var sponsoredByBrand: String? = null
    var sponsoredUrlClickout: String? = null

    /**
     * The type checks are exact and case-sensitive, so a null type matches none of them and "Post"
     * is not a post.
     */
    val isGroup get() = type == "group"
    val isPost get() = type == "post"
    val isVideo get() = type == "video"
    val isSection get() = type == "section"

    fun isMraidAdx() = type == "mraid_adx"

    fun isNativeAdx() = type == "native_adx"

    fun isDfpRedirect() = type == "dfp_redirect"
}

class FeedItemStream(val stream: List<FeedItem>?)

class FeedItemRenderHints {
    var headerImage: Image? = null
}
