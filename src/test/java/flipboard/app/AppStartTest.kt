/*
 * Checks what starting the application sets up before any screen appears. The app is the manager's
 * context, and the attribution SDK got its token and a uid callback parameter. The help-centre SDK
 * got its platform id, notification icon and the current push token, and one app launch was
 * recorded. The test then builds the activity named by the package's launch intent and checks that
 * it shows and is not finishing.
 */
package flipboard.app

import com.adjust.sdk.Adjust
import com.helpshift.Helpshift
import com.google.firebase.messaging.FirebaseMessaging
import flipboard.core.R
import flipboard.gui.board.HomeCarouselActivity
import flipboard.service.AppPreferences
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun startsTheAppAndOpensTheLauncher() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is FlipboardApplication)
        assertEquals(app, FlipboardManager.instance.appContext)

        assertEquals("<adjust-app-token>", Adjust.config?.appToken)
        assertEquals("0", Adjust.globalCallbackParameters["uid"])
        assertEquals("<helpshift-platform-id>", Helpshift.platformId)
        assertEquals(R.drawable.flipboard_status_bar, Helpshift.config?.get("notificationIcon"))
        assertEquals(FirebaseMessaging.getInstance().token.result, Helpshift.pushToken)
        assertEquals(1, AppPreferences.get().getStringSet("active_user_key_app_launches", null)?.size)

        // The !! throws if the package has no launcher activity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(HomeCarouselActivity::class.java.name, launch.component?.className)
        val activity = Robolectric.buildActivity(HomeCarouselActivity::class.java, launch).setup().get()
        assertTrue(!activity.isFinishing && activity.window.decorView.isShown)
    }
}
