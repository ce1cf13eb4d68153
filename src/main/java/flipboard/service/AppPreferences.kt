/*
 * Opens named private preference stores through the context of FlipboardManager.instance, so any
 * call made before that instance exists throws. The default store is named after the package plus
 * "_preferences".
 */
package flipboard.service

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's three preference stores.
 */
object AppPreferences {
    private fun open(name: String): SharedPreferences =
        FlipboardManager.instance.appContext.getSharedPreferences(name, Context.MODE_PRIVATE)

    fun get(): SharedPreferences = open("flipboard_settings")

    fun getDefaultPreferences(): SharedPreferences =
        open(FlipboardManager.instance.appContext.packageName + "_preferences")

    fun getGlobalPreferences(): SharedPreferences = open("flipboard_global")
}
