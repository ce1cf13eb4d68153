// Stand-in for the Helpshift help-centre SDK: no help-centre server is reached and no screen is drawn;
// it keeps what the app hands it (config, push token, user, the last screen asked for with its fields, push data)
// for a run to read.
package com.helpshift

import android.app.Activity
import android.app.Application

object Helpshift {
    var platformId: String? = null
    var domain: String? = null
    var config: Map<String, Any>? = null
    var pushToken: String? = null
    var user: Map<String, String?>? = null
    var screen: String? = null
    var screenFields: Map<String, Any>? = null
    var pushData: Map<String, String>? = null

    @JvmStatic
    fun install(application: Application, platformId: String, domain: String, config: Map<String, Any>) {
        this.platformId = platformId
        this.domain = domain
        this.config = config
    }

    @JvmStatic
    fun registerPushToken(token: String) {
        pushToken = token
    }

    @JvmStatic
    fun showConversation(activity: Activity, fields: Map<String, Any>) = show("chat", fields)

    @JvmStatic
    fun showFAQs(activity: Activity, fields: Map<String, Any>) = show("faq", fields)

    /** One FAQ by its publish id. */
    @JvmStatic
    fun showSingleFAQ(activity: Activity, publishId: String, fields: Map<String, Any>) = show("faq/$publishId", fields)

    @JvmStatic
    fun handlePush(data: Map<String, String>) {
        pushData = data
    }

    @JvmStatic
    fun login(user: Map<String, String?>) {
        this.user = user
    }

    @JvmStatic
    fun logout() {
        user = null
    }

    private fun show(screen: String, fields: Map<String, Any>) {
        this.screen = screen
        screenFields = fields
    }
}
