/*
 * The ad slot of a feed: its id and the ad sizes it may fill.
 */
package adconfig

import flipboard.model.DfpAdSize

/**
 * An ad slot of a feed and the ad sizes it can show.
 */
class AdSlotConfig(private val id: String, val sizes: List<DfpAdSize>) {
    fun getId(): String = id
}
