/*
 * Builds the intent that opens the tablet contents screen. The nav source, mode and optional group
 * id go in as extras; the mode enum goes as a Serializable, and a null group id is stored as null.
 */
package flipboard.home

import android.app.Activity
import android.content.Context
import android.content.Intent

/**
 * The tablet table of contents.
 */
class TabletTocActivity : Activity() {
    enum class Mode { OPEN_EXPLORE }

    companion object {
        const val EXTRA_NAV_FROM = "nav_from"
        const val EXTRA_MODE = "mode"
        const val EXTRA_GROUP_ID = "group_id"

        fun createIntent(context: Context, navFrom: String, mode: Mode, groupId: String?): Intent =
            Intent(context, TabletTocActivity::class.java)
                .putExtra(EXTRA_NAV_FROM, navFrom)
                .putExtra(EXTRA_MODE, mode)
                .putExtra(EXTRA_GROUP_ID, groupId)
    }
}
