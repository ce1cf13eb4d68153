// Stand-in for the minified URL type the app was built with (xf.v_2): its parser hands on to OkHttp's HttpUrl.
package xf

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

class v_2 {
    companion object k {
        /** The HTTP(S) URL in [url], or null when it is none. */
        @JvmStatic
        fun f(url: String): HttpUrl? = url.toHttpUrlOrNull()
    }
}
