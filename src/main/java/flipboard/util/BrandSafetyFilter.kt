/*
 * Decides whether a feed item may join a page. The item must not repeat an id already on the page,
 * and its title must not contain a keyword of any ad on the page.
 */
package flipboard.util

import flipboard.gui.section.Group
import flipboard.model.BrandSafetyKeys
import flipboard.model.FeedItem
import flipboard.model.FlintAd

/**
 * The rules that keep items from showing twice or beside an ad whose brand they would harm. A null group
 * allows all.
 */
object BrandSafetyFilter {
    /**
     * False when the group already shows an item with the same id.
     */
    fun isVisibleInGroup(item: FeedItem, group: Group?): Boolean =
        item.id == null || group == null || group.items.none { it.id == item.id }

    /**
     * True when the item is brand safe with every ad in the group that has brand-safety keys.
     */
    fun isAllowedInGroup(item: FeedItem, group: Group?): Boolean =
        group == null || group.items.all { groupItem ->
            val adHolder = groupItem.adHolder
            // An item with no holder, or a holder with no keys, allows everything. For example,
            // the keys ["storm"] reject the title "A STORM is coming".
            val keys = adHolder?.brandSafetyKeys
            adHolder == null || keys == null || isBrandSafe(item, adHolder.ad, keys)
        }

    /**
     * False when the item's title holds one of the keywords, ignoring case.
     */
    fun isBrandSafe(item: FeedItem, ad: FlintAd, keys: BrandSafetyKeys): Boolean {
        // With no title there is nothing to match, so the item passes.
        val title = item.title ?: return true
        return keys.keywords.none { title.contains(it, ignoreCase = true) }
    }
}
