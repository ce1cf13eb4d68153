/*
 * Reads the display metrics from the app's resources afresh on every access.
 */
package util

import android.util.DisplayMetrics
import flipboard.service.FlipboardManager

object DisplayInfo {
    val displayMetrics: DisplayMetrics
        get() = FlipboardManager.instance.appContext.resources.displayMetrics
}
