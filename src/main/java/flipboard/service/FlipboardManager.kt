/*
 * The app-wide service hub. Its constructor publishes itself as the instance that AppPreferences
 * and DisplayInfo depend on. It holds a user with uid "0", a network client over an in-memory
 * content server, the install ids and the UI style.
 */
package flipboard.service

import android.content.Context
import android.content.SharedPreferences
import contentserver.InMemoryContentServer
import java.util.UUID

/**
 * The one app-wide instance, made by the Application at start.
 */
class FlipboardManager(val appContext: Context) {
    enum class UiStyle { phone, tablet }

    private val user = User("0")
    private val networkClient = NetworkClient(InMemoryContentServer())

    init {
        // Set during construction, so making a second manager replaces the shared instance.
        instance = this
    }

    fun getUser(): User = user

    fun getSharedPreferences(): SharedPreferences = AppPreferences.get()

    fun getUdid(): String = installId("udid")

    fun getTuuid(): String = installId("tuuid")

    /**
     * Made once per install and kept in preferences.
     */
    private fun installId(key: String): String {
        val prefs = AppPreferences.get()
        // The first call for a key makes a random UUID and stores it. Later calls read the stored
        // value back, so getUdid returns the same string until app data is cleared.
        return prefs.getString(key, null) ?: UUID.randomUUID().toString().also { prefs.edit().putString(key, it).apply() }
    }

    /**
     * A screen whose smallest width is 600dp or more is a tablet.
     */
    fun getUiStyle(): UiStyle =
        if (appContext.resources.configuration.smallestScreenWidthDp >= 600) UiStyle.tablet else UiStyle.phone

    fun isPhone(): Boolean = getUiStyle() == UiStyle.phone

    fun isPortraitOnly(): Boolean = isPhone()

    /**
     * This build is not the alternate one.
     */
    fun isAlternateBuild(): Boolean = false

    fun getNetworkClient(): NetworkClient = networkClient

    companion object {
        lateinit var instance: FlipboardManager
            private set
    }
}
