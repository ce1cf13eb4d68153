/*
 * Small Rx helpers. applySchedulers subscribes on the io pool and delivers on a scheduler that
 * posts each task to a Handler on the main Looper.
 */
package extensions

import android.os.Handler
import android.os.Looper
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers

object Observables {
    private val mainThread = Schedulers.from { Handler(Looper.getMainLooper()).post(it) }

    fun isNotNullOrEmpty(items: Collection<*>?): Boolean = !items.isNullOrEmpty()

    /**
     * The app's schedulers: the work runs on the io threads and its results arrive on the main thread.
     */
    fun <T : Any> applySchedulers(observable: Observable<T>): Observable<T> =
        observable.subscribeOn(Schedulers.io()).observeOn(mainThread)
}
