// Stand-in for the minified consumer interface the app was built with (Vc.e_2), RxJava's Consumer.
package Vc

interface e_2<T> {
    fun accept(value: T)
}
