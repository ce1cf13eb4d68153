// Stand-in for the minified observable source the app was built with (Sc.o_2): RxJava 3's ObservableSource.
package Sc

import io.reactivex.rxjava3.core.ObservableSource

interface o_2<T : Any> : ObservableSource<T>
