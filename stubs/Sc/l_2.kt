// Stand-in for the minified observable the app was built with (Sc.l_2): every operator hands on to RxJava 3's Observable.
package Sc

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.core.Scheduler

class l_2<T : Any>(private val source: Observable<T>) : o_2<T> {

    override fun subscribe(observer: Observer<in T>) = source.subscribe(observer)

    /** map */
    fun <R : Any> a0(mapper: Vc.f_2<in T, out R>): l_2<R> = l_2(source.map { mapper.apply(it) })

    /** flatMap */
    fun <R : Any> K(mapper: Vc.f_2<in T, out o_2<out R>>): l_2<R> = l_2(source.flatMap { mapper.apply(it) })

    /** doOnNext */
    fun C(consumer: Vc.e_2<in T>): l_2<T> = l_2(source.doOnNext { consumer.accept(it) })

    /** doOnError */
    fun A(consumer: Vc.e_2<in Throwable>): l_2<T> = l_2(source.doOnError { consumer.accept(it) })

    /** subscribe */
    fun c(observer: Observer<in T>) = subscribe(observer)

    fun subscribeOn(scheduler: Scheduler): l_2<T> = l_2(source.subscribeOn(scheduler))

    fun observeOn(scheduler: Scheduler): l_2<T> = l_2(source.observeOn(scheduler))

    companion object {
        /** just */
        @JvmStatic
        fun <T : Any> Z(value: T): l_2<T> = l_2(Observable.just(value))

        /** error */
        @JvmStatic
        fun <T : Any> H(error: Throwable): l_2<T> = l_2(Observable.error(error))

        @JvmStatic
        fun <T : Any> create(source: (pd.e_2<T>) -> Unit): l_2<T> = l_2(Observable.create { source(pd.e_2(it)) })
    }
}
