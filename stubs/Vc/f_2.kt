// Stand-in for the minified function interface the app was built with (Vc.f_2), RxJava's Function.
package Vc

interface f_2<T, R> {
    fun apply(value: T): R
}
