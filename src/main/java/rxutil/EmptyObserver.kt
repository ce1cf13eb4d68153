/*
 * An Observer that does nothing on any signal. Because onError is implemented, errors stop here
 * instead of reaching RxJava's global error handler.
 */
package rxutil

import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.Disposable

/**
 * Subscribes for the side effects of a stream and ignores what it emits.
 */
class EmptyObserver<T : Any> : Observer<T> {
    override fun onSubscribe(d: Disposable) {}

    override fun onNext(t: T) {}

    override fun onError(e: Throwable) {}

    override fun onComplete() {}
}
