/*
 * Reads the user's own content locale from app preferences. A null value means none was picked, so
 * hasOwnLocale then returns false.
 */
package ads

import flipboard.service.AppPreferences

/**
 * The content locale that the user may pick for themselves, for example "fr_FR", kept in preferences.
 */
object LocaleHelper {
    const val KEY_OWN_LOCALE = "content_guide_own_locale"

    fun getOwnLocale(): String? = AppPreferences.get().getString(KEY_OWN_LOCALE, null)

    fun hasOwnLocale(): Boolean = getOwnLocale() != null
}
