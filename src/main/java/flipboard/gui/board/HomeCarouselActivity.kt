/*
 * Builds the intent that opens the home carousel. The nav source and the page travel as extras,
 * and the page goes as a Serializable, so a ContentGuide page with a null group id still fits.
 */
package flipboard.gui.board

import android.app.Activity
import android.content.Context
import android.content.Intent
import java.io.Serializable

/**
 * The home carousel, the launcher screen.
 */
class HomeCarouselActivity : Activity() {
    sealed class Page : Serializable {
        data class ContentGuide(val groupId: String?) : Page()
    }

    companion object {
        const val EXTRA_NAV_FROM = "nav_from"
        const val EXTRA_PAGE = "page"

        fun createIntent(context: Context, navFrom: String, page: Page): Intent =
            Intent(context, HomeCarouselActivity::class.java)
                .putExtra(EXTRA_NAV_FROM, navFrom)
                .putExtra(EXTRA_PAGE, page)
    }
}
