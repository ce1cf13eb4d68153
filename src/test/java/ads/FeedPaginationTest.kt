/*
 * Tests how new feed items are paged against the groups already shown, and the three
 * BrandSafetyFilter rules. It uses posts and ad items built by the two local helpers.
 */
package ads

import flipboard.gui.section.Group
import flipboard.model.BrandSafetyKeys
import flipboard.model.FeedItem
import flipboard.model.FlintAd
import flipboard.service.AdService.AdHolder
import flipboard.util.BrandSafetyFilter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class FeedPaginationTest {
    private fun post(id: String, title: String) = FeedItem(id, "post", title)

    /**
     * Returns the ad's item. The tests then read that item's flintAd and adHolder, so they rely on
     * attachAdHolder linking the holder to the item.
     */
    private fun adItem(id: String, vararg keywords: String): FeedItem {
        val holder = AdHolder(FlintAd("native", FeedItem(id, "post", "Ad"))).apply { brandSafetyKeys = BrandSafetyKeys(keywords.toList()) }
        NativeAdHelper.attachAdHolder(holder)
        return holder.ad.item
    }

    @Test
    fun pageDropsDuplicatesAndItemsUnsafeForItsAds() {
        val groups = listOf(
            Group(Group.PageType.REGULAR, listOf(post("old", "Old news"))),
            Group(Group.PageType.REGULAR, listOf(post("a", "Seen"), adItem("groupAd", "crash"))),
            Group(Group.PageType.AD, listOf(post("x", "Only on the ad page")))
        )
        // Expected results: a is dropped because the second page holds it, while old and x stay,
        // though the first page and the ad page hold them. b falls to the shown ad's key "crash"
        // and d to ad1's key "storm". Group h falls to its child "Crash test", group i has no
        // items, and ad2 is dropped too.
        val page = sequenceOf(
            post("a", "Seen again"),
            post("old", "Old news"),
            post("x", "Only on the ad page"),
            post("b", "Market crash"),
            post("c", "Calm day"),
            adItem("ad1", "storm"),
            post("d", "Storm warning"),
            FeedItem("g", "group").apply { items = listOf(post("g1", "Sunny")) },
            FeedItem("h", "group").apply { items = listOf(post("h1", "Sunny"), post("h2", "Crash test")) },
            FeedItem("i", "group"),
            adItem("ad2", "calm")
        )

        assertEquals(listOf("old", "x", "c", "ad1", "g"), page.paginateFeed(groups).map { it.id }.toList())
    }

    @Test
    fun brandSafetyRules() {
        val ad = adItem("ad", "Storm")
        val group = Group(Group.PageType.REGULAR, listOf(post("a", "Seen"), post("plain", "Plain"), ad))

        // Identity is by id only. Id a with another title is hidden, while id b with the same
        // title stays visible.
        assertFalse(BrandSafetyFilter.isVisibleInGroup(post("a", "Other title"), group))
        assertTrue(BrandSafetyFilter.isVisibleInGroup(post("b", "Seen"), group))
        assertTrue(BrandSafetyFilter.isVisibleInGroup(post("a", "Seen"), null))

        // Keywords match ignoring case and inside words, so "stormy" holds "storm"; a null group
        // allows everything.
        assertFalse(BrandSafetyFilter.isAllowedInGroup(post("b", "a STORM is coming"), group))
        assertTrue(BrandSafetyFilter.isAllowedInGroup(post("b", "Calm"), group))
        assertTrue(BrandSafetyFilter.isAllowedInGroup(post("b", "Storm"), null))

        assertFalse(BrandSafetyFilter.isBrandSafe(post("b", "stormy"), ad.flintAd!!, BrandSafetyKeys(listOf("storm", "war"))))
        assertTrue(BrandSafetyFilter.isBrandSafe(post("b", "Sunny"), ad.flintAd!!, BrandSafetyKeys(listOf("storm", "war"))))
    }
}
