package ads

import Q8.c_2
import android.content.pm.ActivityInfo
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

    @Suppress("UNCHECKED_CAST")
    private fun customField(name: String) =
        (c_2.screenFields!!["customIssueFields"] as Map<String, Map<String, Any>>)[name]!!["value"]

    @Test
    fun openChatSendsTheUserAndIssueFields() {
        val user = FlipboardManager.instance.getUser()
        user.uid = "42"
        user.accounts["flipboard"] = User.Account("a@example.com", "Ann")

        HelpshiftSupport.openChat(activity, "settings")

        assertEquals("open_helpshift_chat general nav_from=settings", ShadowLog.getLogsForTag("usage").last().msg)
        assertEquals("chat", c_2.screen)
        assertEquals(mapOf("userId" to "42", "userEmail" to "a@example.com", "userName" to "Ann"), c_2.user)
        assertEquals(FlipboardManager.instance.getUdid(), customField("udid"))
        assertEquals(FlipboardManager.instance.getTuuid(), customField("tuuid"))
        assertEquals("phone", customField("ui_style"))
        assertEquals("en_US", customField("content_guide_edition"))
        assertEquals(0, (c_2.screenFields!!["tags"] as Array<*>).size)
    }

    @Test
    fun faqAndConversationLogOutALoggedOutUser() {
        c_2.user = mapOf("userId" to "42")
        HelpshiftSupport.showFaq(activity)
        assertEquals("faq", c_2.screen)
        assertNull(c_2.user)

        HelpshiftSupport.showConversation(activity, "123")
        assertEquals("faq/123", c_2.screen)
    }

    @Test
    fun installRegistersThePushTokenOnce() {
        val token = c_2.pushToken
        assertTrue(token != null)
        c_2.pushToken = null

        HelpshiftSupport.install(RuntimeEnvironment.getApplication())

        assertNull(c_2.pushToken)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, c_2.config!!["screenOrientation"])
        HelpshiftSupport.registerPushToken("t2")
        assertEquals("t2", c_2.pushToken)
    }

    @Test
    fun onlyHelpCentrePushesAreHandled() {
        c_2.pushData = null
        assertFalse(HelpshiftSupport.handlePush(mapOf("origin" to "other")))
        assertFalse(HelpshiftSupport.handlePush(mapOf("alert" to "hi")))
        assertNull(c_2.pushData)

        val data = mapOf("origin" to "helpshift", "alert" to "hi")
        assertTrue(HelpshiftSupport.handlePush(data))
        assertEquals(data, c_2.pushData)
    }
}
