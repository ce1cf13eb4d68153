package ads

import flipboard.gui.section.Group
import flipboard.model.FeedItem
import flipboard.util.BrandSafetyFilter

/**
 * Filters the items against the last regular group in [precedingGroups] and drops items whose brand safety
 * doesn't match the ads in the sequence.
 */
fun Sequence<FeedItem>.paginateFeed(precedingGroups: List<Group>): Sequence<FeedItem> {
    // This state is shared across the lazy stages. Each item runs through onEach before the next
    // item enters, so an ad sees only the non-ad items before it. For that reason the sequence
    // must be iterated only once, since a second pass would keep adding to this list. Items
    // collected here include ones the last filter later drops.
    val itemsSafeForBrandSafety = mutableListOf<FeedItem>()
    var relevantAd: FeedItem? = null

    // Only the last regular group is considered
    val relevantRegularGroup = precedingGroups.lastOrNull { it.pageType == Group.PageType.REGULAR }
    return this
        .filter { BrandSafetyFilter.isVisibleInGroup(it, relevantRegularGroup) }
        // A group item passes only if all of its items pass
        .filter {
            if (it.isGroup) {
                // A group with null items is dropped.
                if (it.items == null) false
                else it.items!!.all { BrandSafetyFilter.isAllowedInGroup(it, relevantRegularGroup) }
            } else {
                BrandSafetyFilter.isAllowedInGroup(it, relevantRegularGroup)
            }
        }
        .onEach {
            // Remember the last ad with brand safety keys, collect all other items
            if (it.adHolder?.brandSafetyKeys == null) {
                itemsSafeForBrandSafety += it
            } else {
                relevantAd = it
            }
        }
        .filter {
            val adHolder = it.adHolder
            val adKeys = adHolder?.brandSafetyKeys
            // An ad is kept only if it is brand safe with every non-ad item collected before it.
            // An ad with nothing before it is always kept.
            if (adHolder != null && adKeys != null) {
                if (itemsSafeForBrandSafety.isEmpty()) {
                    true
                } else {
                    itemsSafeForBrandSafety.all { safeItem ->
                        BrandSafetyFilter.isBrandSafe(safeItem, adHolder.ad, adKeys)
                    }
                }
            } else {
                // Non-ad items are checked against the most recent ad with brand safety keys. If
                // there is none, they are kept.
                relevantAd?.let { adItem ->
                    adItem.adHolder?.brandSafetyKeys?.let { adBrandKeys ->
                        adItem.flintAd?.let { adRaw ->
                            BrandSafetyFilter.isBrandSafe(it, adRaw, adBrandKeys)
                        } ?: true // No flint ad, so the item is kept
                    } ?: true // No brand safety keys, so the item is kept
                } ?: true
            }
        }
}
