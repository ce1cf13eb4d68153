/*
 * Wraps the content service. Its calls return Observables of my-list results by type, or of a feed
 * stream by feed id.
 */
package flipboard.service

import flipboard.model.FeedItemStream
import flipboard.model.MyListResult
import io.reactivex.rxjava3.core.Observable

/**
 * The app's client of its content server.
 */
class NetworkClient(private val service: ContentService) {
    fun getService(): ContentService = service
}

interface ContentService {
    fun getMyThanksLists(type: String): Observable<MyListResult>

    fun getFeedStream(feedId: String?): Observable<FeedItemStream>
}
