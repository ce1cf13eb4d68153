/*
 * Makes property delegates over one SharedPreferences key. Each read calls the typed getter with
 * the given default. Each write stores the value by its runtime type and applies it
 * asynchronously. getStringSet is a plain read and has no delegate.
 */
package common

import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Property delegates that read and write one key of a [SharedPreferences] store.
 */
object PreferenceDelegates {
    fun stringPreference(prefs: SharedPreferences, key: String): ReadWriteProperty<Any?, String?> =
        preference(prefs, key) { getString(key, null) }

    fun intPreference(prefs: SharedPreferences, key: String, default: Int): ReadWriteProperty<Any?, Int> =
        preference(prefs, key) { getInt(key, default) }

    fun booleanPreference(prefs: SharedPreferences, key: String, default: Boolean): ReadWriteProperty<Any?, Boolean> =
        preference(prefs, key) { getBoolean(key, default) }

    /**
     * The stored set, or null when the key is unset.
     */
    fun getStringSet(prefs: SharedPreferences, key: String): Set<String>? = prefs.getStringSet(key, null)

    private fun <T> preference(prefs: SharedPreferences, key: String, read: SharedPreferences.() -> T) =
        object : ReadWriteProperty<Any?, T> {
            override fun getValue(thisRef: Any?, property: KProperty<*>): T = prefs.read()

            override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
                val editor = prefs.edit()
                // Only String, Int and Boolean values are written, and other types write nothing.
                // Null can only come from the string delegate, and it removes the key, so the next
                // read gives null again.
                when (value) {
                    null -> editor.remove(key)
                    is String -> editor.putString(key, value)
                    is Int -> editor.putInt(key, value)
                    is Boolean -> editor.putBoolean(key, value)
                }
                editor.apply()
            }
        }
}
