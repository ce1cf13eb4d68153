/*
 * Picks the edition: the user's own locale if set, otherwise the device's default locale string.
 */
package flipboard.service

import ads.LocaleHelper
import java.util.Locale

object ContentGuide {
    /**
     * The edition of the content locale the user picked, else of the device's, for example "en_US".
     */
    fun getEdition(): String = LocaleHelper.getOwnLocale() ?: Locale.getDefault().toString()
}
