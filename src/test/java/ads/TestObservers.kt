/*
 * Lets tests wait on a stream whose work runs on the main looper.
 */
package ads

import android.os.Looper
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.observers.TestObserver
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/**
 * Subscribes and runs the main looper until the stream ends, as the app's schedulers deliver there.
 */
fun <T : Any> Observable<T>.await(): TestObserver<T> {
    val observer = TestObserver<T>()
    subscribe(observer)
    // At most 500 rounds of 10 ms plus looper work; a stream still running is returned as it is,
    // so assertions on it then fail.
    repeat(500) {
        if (observer.await(10, TimeUnit.MILLISECONDS)) return observer
        shadowOf(Looper.getMainLooper()).idle()
    }
    return observer
}
