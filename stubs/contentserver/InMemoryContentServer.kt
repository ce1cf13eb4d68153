// Stand-in for the app's content server: no server is reached. It serves, from memory, the lists and streams that
// the run or test put in; one it doesn't hold is an error.
package contentserver

import Sc.l_2
import flipboard.model.FeedItemStream
import flipboard.model.MyListResult
import flipboard.service.ContentService

class InMemoryContentServer : ContentService {
    val lists = mutableMapOf<String, MyListResult>()
    val streams = mutableMapOf<String, FeedItemStream>()

    override fun getMyThanksLists(type: String): l_2<MyListResult> = serve(lists[type], "list $type")

    override fun getFeedStream(feedId: String?): l_2<FeedItemStream> = serve(streams[feedId], "stream $feedId")

    private fun <T : Any> serve(value: T?, name: String): l_2<T> =
        if (value != null) l_2.Z(value) else l_2.H(NoSuchElementException("no $name on the server"))
}
