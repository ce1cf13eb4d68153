/*
 * Holds an in-memory list of local section links and a selected position, and stores the chosen
 * location's remote id in app preferences. loadLocalSections returns the cached list if one
 * exists; otherwise it fetches the "local" lists from the network, and SectionLinkMapper converts
 * and caches them and picks the rank-1 item as selected. findSelectedIndex and saveLocation work
 * only after the list is cached, so loadLocalSections must run first.
 */
package ads

import com.flipboard.data.models.ValidSectionLink
import flipboard.model.MyListResult
import flipboard.service.AppPreferences
import flipboard.service.FlipboardManager
import extensions.Observables
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.functions.Function

object TvLocalLocations {
    private var localSections: List<ValidSectionLink>? = null
    private var selectedIndex: Int = -1

    @JvmStatic
    fun setLocalSections(localSections: List<ValidSectionLink>?) {
        TvLocalLocations.localSections = localSections
    }

    fun loadLocalSections(): Observable<List<ValidSectionLink>> {
        val sectionLinks = localSections
        // Once the list is cached, no further network call is made; setLocalSections(null) makes
        // the next call fetch again.
        return if (sectionLinks != null) {
            Observable.just(sectionLinks)
        } else {
            Observables.applySchedulers(
                FlipboardManager.instance.getNetworkClient().getService()
                    .getMyThanksLists("local")
            )
                .map(SectionLinkMapper)
        }
    }

    fun getSelectedIndex(): Int {
        return selectedIndex
    }

    fun findSelectedIndex(): Int {
        var index = -1
        val prefs = AppPreferences.get()
        val localId = prefs.getString("flipboard_tv_local_location", null)
        // Stays -1 when no id is saved, the list isn't loaded yet, or no section's remoteId
        // matches.
        if (localId != null && localSections != null) {
            localSections?.let { sectionLinks ->
                index = sectionLinks.indexOfFirst { sect ->
                    sect.remoteId == localId
                }
            }
        }
        return index
    }

    fun setSelectedIndex(selectedIndex: Int) {
        TvLocalLocations.selectedIndex = selectedIndex
    }

    fun saveLocation(position: Int) {
        localSections?.let { sectionLinks ->
            val sectionLink = sectionLinks.get(position)
            sectionLink?.let { link ->
                val prefs = AppPreferences.get()
                prefs.edit().putString("flipboard_tv_local_location", link.remoteId).apply()
            }
        }
    }

    private object SectionLinkMapper : Function<MyListResult, List<ValidSectionLink>> {
        override fun apply(myListResult: MyListResult): List<ValidSectionLink> {
            return myListResult.items.mapIndexed { index, section ->
                val link = ValidSectionLink(
                    remoteId = section.remoteid,
                    title = section.title,
                    service = section.service
                )
                // Each rank-1 item overwrites the selection, so with ranks [2, 1, 1] the selected
                // index ends up as 2.
                if (section.proximityRank == 1) {
                    TvLocalLocations.setSelectedIndex(index)
                }
                link
            }.also {
                TvLocalLocations.setLocalSections(it)
            }
        }

    }
}
