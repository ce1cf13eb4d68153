/*
 * An ad, together with its display item, position, pricing and tracking data. The item's type
 * decides whether it counts as a third-party network ad.
 */
package flipboard.model

import flipboard.service.AdService

/**
 * An ad for one slot of a feed, with the item it shows.
 */
class FlintAd(var ad_type: String? = null, var item: FeedItem = FeedItem()) {
    /**
     * Stays -1 until setPosition is called.
     */
    var position = -1
        private set
    var flcpm: String? = null
    var vast: String? = null
    var brandsafety: String? = null
    var loadingTime = 0L
    var lineItemId: String? = null
    var creativeId: String? = null
    var franchiseId: String? = null
    var franchiseType: String? = null
    var dfp_companion_ad: AdService.AdHolder? = null

    fun setPosition(position: Int) {
        this.position = position
    }

    /**
     * Any vast string counts, even an empty one.
     */
    fun isVast() = vast != null

    /**
     * An ad has a type and an item to show.
     */
    fun isValid() = ad_type != null && item.type != null

    fun isThirdPartyNetworkAd() = item.isMraidAdx() || item.isNativeAdx() || item.isDfpRedirect()
}
