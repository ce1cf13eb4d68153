/*
 * Checks TvLocalLocations against the content server's "local" list. The first load turns the list
 * into section links and selects the item ranked nearest. Later loads reuse the cached links
 * without asking the server, and saving a location makes findSelectedIndex return it. A missing
 * list fails the load with NoSuchElementException.
 */
package ads

import com.flipboard.data.models.ValidSectionLink
import contentserver.InMemoryContentServer
import flipboard.model.MyListResult
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TvLocalLocationsTest {
    @Test
    fun loadsCachesFindsAndSavesTheLocation() {
        val server = FlipboardManager.instance.getNetworkClient().getService() as InMemoryContentServer
        server.lists["local"] = MyListResult(
            listOf(
                MyListResult.Item("sf", "San Francisco", "flipboard"),
                MyListResult.Item("nyc", "New York", "flipboard", proximityRank = 1),
                MyListResult.Item("la", "Los Angeles", "flipboard", proximityRank = 2)
            )
        )
        // The cache and selection are shared, so each test clears them before loading.
        TvLocalLocations.setLocalSections(null)
        TvLocalLocations.setSelectedIndex(-1)

        val links = TvLocalLocations.loadLocalSections().await().values().single()

        assertEquals(ValidSectionLink("nyc", "New York", "flipboard"), links[1])
        // New York has proximity rank 1, so its index 1 is selected.
        assertEquals(1, TvLocalLocations.getSelectedIndex())
        server.lists.clear()
        // The server's lists were cleared, so the same links object can only come from the cache.
        assertSame(links, TvLocalLocations.loadLocalSections().await().values().single())

        // No location has been saved yet, so this gives -1 while getSelectedIndex is 1.
        assertEquals(-1, TvLocalLocations.findSelectedIndex())
        TvLocalLocations.saveLocation(2)
        assertEquals(2, TvLocalLocations.findSelectedIndex())
    }

    @Test
    fun missingListIsAnError() {
        TvLocalLocations.setLocalSections(null)

        TvLocalLocations.loadLocalSections().await().assertError(NoSuchElementException::class.java)
    }
}
