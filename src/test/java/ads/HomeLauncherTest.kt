/*
 * Checks which screen HomeLauncher.launchExplore opens from a running HomeCarouselActivity,
 * reading the started intent from the activity's shadow rather than starting it. On a phone it
 * reopens the carousel on the content guide page of the given group. With the smallest width
 * raised to 600dp it opens TabletTocActivity in explore mode for that group.
 */
package ads

import android.content.Intent
import flipboard.gui.board.HomeCarouselActivity
import flipboard.home.TabletTocActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeLauncherTest {
    private val activity = Robolectric.buildActivity(HomeCarouselActivity::class.java).setup().get()

    @Test
    fun phoneOpensTheCarouselOnTheContentGuide() {
        HomeLauncher.launchExplore(activity, "group-1", "menu")

        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(HomeCarouselActivity::class.java.name, intent.component?.className)
        assertEquals("menu", intent.getStringExtra(HomeCarouselActivity.EXTRA_NAV_FROM))
        assertEquals(HomeCarouselActivity.Page.ContentGuide("group-1"), intent.getSerializableExtra(HomeCarouselActivity.EXTRA_PAGE))
    }

    @Test
    fun tabletOpensTheTocInExploreMode() {
        // Only this test raises the smallest screen width to 600dp; the other test keeps
        // Robolectric's narrower default.
        RuntimeEnvironment.setQualifiers("+sw600dp")

        HomeLauncher.launchExplore(activity, "group-1", "menu")

        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(TabletTocActivity::class.java.name, intent.component?.className)
        assertEquals(TabletTocActivity.Mode.OPEN_EXPLORE, intent.getSerializableExtra(TabletTocActivity.EXTRA_MODE))
        assertEquals("group-1", intent.getStringExtra(TabletTocActivity.EXTRA_GROUP_ID))
        // Masking with the flag checks only that it is set, whatever other flags the intent
        // carries.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP)
    }
}
