/*
 * Robolectric tests of HelpshiftSupport, checked against the state the Helpshift object records.
 * They cover opening a chat with the user and custom issue fields, the FAQ and conversation
 * screens, install-time config and the push token, and push filtering.
 */
package ads

import android.content.pm.ActivityInfo
import com.helpshift.Helpshift
import flipboard.gui.board.HomeCarouselActivity
import flipboard.service.FlipboardManager
import flipboard.service.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class HelpshiftSupportTest {
    private val activity = Robolectric.buildActivity(HomeCarouselActivity::class.java).setup().get()

    /**
     * Each custom issue field maps its name to a map whose "value" entry holds the value sent.
     */
    @Suppress("UNCHECKED_CAST")
    private fun customField(name: String) =
        (Helpshift.screenFields!!["customIssueFields"] as Map<String, Map<String, Any>>)[name]!!["value"]

    @Test
    fun openChatSendsTheUserAndIssueFields() {
        val user = FlipboardManager.instance.getUser()
        // Gives the shared user a non-zero uid and an account, so the chat has an identity to
        // send.
        user.uid = "42"
        user.accounts["flipboard"] = User.Account("a@example.com", "Ann")

        HelpshiftSupport.openChat(activity, "settings")

        // The usage line shows that only nav_from is set. The expected "phone" and "en_US" match
        // Robolectric's default screen, narrower than 600dp, and its default locale, with no own
        // locale set.
        assertEquals("open_helpshift_chat general nav_from=settings", ShadowLog.getLogsForTag("usage").last().msg)
        assertEquals("chat", Helpshift.screen)
        assertEquals(mapOf("userId" to "42", "userEmail" to "a@example.com", "userName" to "Ann"), Helpshift.user)
        assertEquals(FlipboardManager.instance.getUdid(), customField("udid"))
        assertEquals(FlipboardManager.instance.getTuuid(), customField("tuuid"))
        assertEquals("phone", customField("ui_style"))
        assertEquals("en_US", customField("content_guide_edition"))
        assertEquals(0, (Helpshift.screenFields!!["tags"] as Array<*>).size)
    }

    @Test
    fun faqAndConversationLogOutALoggedOutUser() {
        // Showing the FAQ clears the user set just before it. A conversation id is shown as "faq/"
        // plus that id, for example "faq/123".
        Helpshift.user = mapOf("userId" to "42")
        HelpshiftSupport.showFaq(activity)
        assertEquals("faq", Helpshift.screen)
        assertNull(Helpshift.user)

        HelpshiftSupport.showConversation(activity, "123")
        assertEquals("faq/123", Helpshift.screen)
    }

    @Test
    fun installRegistersThePushTokenOnce() {
        // A token is already registered when the test begins. After it is cleared, a second
        // install leaves it null, and only an explicit registerPushToken sets a new one.
        val token = Helpshift.pushToken
        assertTrue(token != null)
        Helpshift.pushToken = null

        HelpshiftSupport.install(RuntimeEnvironment.getApplication())

        assertNull(Helpshift.pushToken)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, Helpshift.config!!["screenOrientation"])
        HelpshiftSupport.registerPushToken("t2")
        assertEquals("t2", Helpshift.pushToken)
    }

    @Test
    fun onlyHelpCentrePushesAreHandled() {
        // Only data whose origin is "helpshift" is passed on. Another origin, or none at all,
        // returns false and leaves pushData null.
        Helpshift.pushData = null
        assertFalse(HelpshiftSupport.handlePush(mapOf("origin" to "other")))
        assertFalse(HelpshiftSupport.handlePush(mapOf("alert" to "hi")))
        assertNull(Helpshift.pushData)

        val data = mapOf("origin" to "helpshift", "alert" to "hi")
        assertTrue(HelpshiftSupport.handlePush(data))
        assertEquals(data, Helpshift.pushData)
    }
}
