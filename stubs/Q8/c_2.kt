// Stand-in for the help-centre SDK (minified Q8.c_2): no help-centre server is reached and no screen is drawn;
// it keeps what the app hands it (config, push token, user, the last screen asked for with its fields, push data)
// for a run to read.
package Q8

import android.app.Activity
import android.app.Application

object c_2 {
    var platformId: String? = null
    var domain: String? = null
    var config: Map<String, Any>? = null
    var pushToken: String? = null
    var user: Map<String, String?>? = null
    var screen: String? = null
    var screenFields: Map<String, Any>? = null
    var pushData: Map<String, String>? = null

    /** Install with the platform id, domain and config. */
    @JvmStatic
    fun c(application: Application, platformId: String, domain: String, config: Map<String, Any>) {
        this.platformId = platformId
        this.domain = domain
        this.config = config
    }

    /** Register the push token. */
    @JvmStatic
    fun f(token: String) {
        pushToken = token
    }

    /** Show the chat. */
    @JvmStatic
    fun i(activity: Activity, fields: Map<String, Any>) = show("chat", fields)

    /** Show the FAQ. */
    @JvmStatic
    fun k(activity: Activity, fields: Map<String, Any>) = show("faq", fields)

    /** Show one FAQ by its publish id. */
    @JvmStatic
    fun m(activity: Activity, publishId: String, fields: Map<String, Any>) = show("faq/$publishId", fields)

    /** Handle push data. */
    @JvmStatic
    fun b(data: Map<String, String>) {
        pushData = data
    }

    /** Log in with a user map. */
    @JvmStatic
    fun d(user: Map<String, String?>) {
        this.user = user
    }

    /** Log out. */
    @JvmStatic
    fun e() {
        user = null
    }

    private fun show(screen: String, fields: Map<String, Any>) {
        this.screen = screen
        screenFields = fields
    }
}
