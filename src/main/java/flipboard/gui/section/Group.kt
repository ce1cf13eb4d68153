/*
 * One page of a feed: its items, and whether it is a regular page or an ad page.
 */
package flipboard.gui.section

import flipboard.model.FeedItem

/**
 * One page of a section's feed and the items it shows.
 */
class Group(val pageType: PageType, val items: List<FeedItem>) {
    enum class PageType { REGULAR, AD }
}
