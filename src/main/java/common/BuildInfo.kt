/*
 * Masks the app's flags with FLAG_SYSTEM. Infix and binds tighter than !=, so the masked value is
 * what gets compared with zero.
 */
package common

import android.content.Context
import android.content.pm.ApplicationInfo

object BuildInfo {
    /**
     * True when the app came preinstalled on the system image.
     */
    fun isBundled(context: Context): Boolean =
        context.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM != 0
}
