// Stand-in for the minified emitter the app was built with (pd.e_2): hands on to RxJava 3's ObservableEmitter.
package pd

import io.reactivex.rxjava3.core.ObservableEmitter

class e_2<T : Any>(private val emitter: ObservableEmitter<T>) {
    /** onNext */
    fun b(value: T) = emitter.onNext(value)

    fun onComplete() = emitter.onComplete()

    fun onError(error: Throwable) = emitter.onError(error)
}
