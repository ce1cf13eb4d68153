// Stand-in for the app's content server: no server is reached. It serves, from memory, the lists and streams that
// the run or test put in; one it doesn't hold is an error.
package contentserver

import flipboard.model.FeedItemStream
import flipboard.model.MyListResult
import flipboard.service.ContentService
import io.reactivex.rxjava3.core.Observable

class InMemoryContentServer : ContentService {
    val lists = mutableMapOf<String, MyListResult>()
    val streams = mutableMapOf<String, FeedItemStream>()

    override fun getMyThanksLists(type: String): Observable<MyListResult> = serve(lists[type], "list $type")

    override fun getFeedStream(feedId: String?): Observable<FeedItemStream> = serve(streams[feedId], "stream $feedId")

    private fun <T : Any> serve(value: T?, name: String): Observable<T> =
        if (value != null) Observable.just(value) else Observable.error(NoSuchElementException("no $name on the server"))
}
