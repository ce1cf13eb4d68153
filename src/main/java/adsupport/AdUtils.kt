/*
 * Builds the targeting for an ad request. getAdUnit wraps a section's own unit id, or gives null
 * when the section has none. getCustomTargeting merges the fixed flags, that unit, the screen's
 * key-values and the optional fallback and tracking values into one map.
 */
package adsupport

import flipboard.model.FlintAd
import flipboard.service.Section

object AdUtils {
    class AdUnit(val unit_id: String)

    /** The ad units that take no Amazon TAM bids. */
    var amazonBlockedAdUnitIds: Set<String> = emptySet()

    fun getAdUnit(section: Section): AdUnit? = section.adUnitId?.let { AdUnit(it) }

    /**
     * The key-values of an ad request.
     */
    fun getCustomTargeting(
        sponsored: Boolean,
        requiresBrandSafety: Boolean,
        position: Int,
        canDisplayVideoAd: Boolean,
        unit: AdUnit?,
        requestContext: AdRequestContext?,
        fallbackAd: FlintAd?,
        isLimitAdTrackingEnabled: String?
    ): Map<String, Any> {
        // The four flags are always present as strings, for example position 3 gives "pos" = "3".
        // Later puts overwrite them, so a screen key-value with the same name wins.
        val targeting = mutableMapOf<String, Any>(
            "sponsored" to sponsored.toString(),
            "brand_safety" to requiresBrandSafety.toString(),
            "pos" to position.toString(),
            "video" to canDisplayVideoAd.toString()
        )
        unit?.let { targeting["unit"] = it.unit_id }
        requestContext?.let { targeting.putAll(it.keyValues) }
        fallbackAd?.flcpm?.let { targeting["flcpm"] = it }
        isLimitAdTrackingEnabled?.let { targeting["lat"] = it }
        return targeting
    }

    /**
     * A null id can never be in a set of non-null strings, so it gives false.
     */
    fun isAmazonBlocked(unitId: String?): Boolean = unitId in amazonBlockedAdUnitIds
}
