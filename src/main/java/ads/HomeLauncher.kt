/*
 * Opens the explore page, with an optional target content guide group, in the home carousel
 * activity on phones or in the table-of-contents activity on tablets.
 */
package ads

import android.content.Context
import android.content.Intent

import flipboard.gui.board.HomeCarouselActivity
import flipboard.home.TabletTocActivity
import flipboard.service.FlipboardManager

object HomeLauncher {
    @JvmStatic
    fun launchExplore(context: Context, targetContentGuideGroupId: String?, navFrom: String) {
        val intent = if (FlipboardManager.instance.isPhone()) {
            HomeCarouselActivity.createIntent(context, navFrom, HomeCarouselActivity.Page.ContentGuide(targetContentGuideGroupId))
        } else {
            TabletTocActivity.createIntent(context, navFrom, TabletTocActivity.Mode.OPEN_EXPLORE, targetContentGuideGroupId).apply { 
                // Clearing the top closes any activities above an existing instance of this
                // activity in the task.
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP) 
            }
        }
        context.startActivity(intent)
    }
}
