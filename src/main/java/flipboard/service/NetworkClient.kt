package flipboard.service

import Sc.l_2
import flipboard.model.FeedItemStream
import flipboard.model.MyListResult

/**
 * The app's client of its content server.
 */
class NetworkClient(private val service: ContentService) {
    fun getService(): ContentService = service
}

interface ContentService {
    fun getMyThanksLists(type: String): l_2<MyListResult>

    fun getFeedStream(feedId: String?): l_2<FeedItemStream>
}
