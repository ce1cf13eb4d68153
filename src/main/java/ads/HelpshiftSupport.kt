package ads

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.ActivityInfo
import common.BuildInfo
import com.helpshift.Helpshift
import common.PreferenceDelegates
import flipboard.core.R
import flipboard.service.AppPreferences
import flipboard.service.ContentGuide
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import push.PushTokens
import extensions.Delegates
import util.DisplayInfo
import java.util.Locale

object HelpshiftSupport {

    /**
     * Builds the map passed to the chat, FAQ and conversation screens. It holds a "tags" array and
     * a "customIssueFields" map, where each field name maps to a type and a value. All fields here
     * are "singleline".
     */
    private fun buildCustomIssueFields(context: Context): Map<String, Any> {
        val customIssueFields = mutableMapOf<String, Any>()
        val locale = Locale.getDefault()
        val tags = mutableListOf<String>()

        if (BuildInfo.isBundled(context)) {
            tags.add("bundled")
        }
        // For Chinese-language locales the full locale is tagged, for example "zh_CN", so regional
        // variants can be told apart.
        if (Locale.CHINESE.language == locale.language) {
            tags.add(locale.toString())
        }
        customIssueFields.put(
            "tags", tags.toTypedArray()
        )

        val customFields = mutableMapOf<String, Any>()
        customFields.put(
            "udid", mapOf(
                "type" to "singleline",
                "value" to FlipboardManager.instance.getUdid()
            )
        )
        customFields.put(
            "tuuid", mapOf(
                "type" to "singleline",
                "value" to FlipboardManager.instance.getTuuid()
            )
        )

        customFields.put(
            "ui_style", mapOf(
                "type" to "singleline",
                "value" to FlipboardManager.instance.getUiStyle().name
            )
        )

        // Example value: "1080x1920, densityScale=3.0".
        customFields.put(
            "display_info", mapOf(
                "type" to "singleline",
                "value" to "${DisplayInfo.displayMetrics.widthPixels}x${DisplayInfo.displayMetrics.heightPixels}, densityScale=${DisplayInfo.displayMetrics.density}"
            )
        )
        // scaledDensity includes the user's font-size setting, so it differs from density when
        // text is scaled.
        customFields.put(
            "font_scale", mapOf(
                "type" to "singleline",
                "value" to "${DisplayInfo.displayMetrics.scaledDensity}"
            )
        )
        customFields.put(
            "content_guide_edition", mapOf(
                "type" to "singleline",
                "value" to ContentGuide.getEdition()
            )
        )
        customIssueFields.put("customIssueFields", customFields)
        return customIssueFields
    }

    /**
     * Whether the FCM token has been registered with the Helpshift SDK,
     * so that we could decide whether to call [HelpshiftSupport.registerPushToken].
     */
    private var isFcmTokenRegistered: Boolean by Delegates.lazyDelegate { readFcmTokenRegistered() }

    /**
     * Registers the push token of this device with Helpshift.
     */
    fun registerPushToken(token: String) {
        // Marks the token as registered, so install skips fetching a token while this flag holds.
        isFcmTokenRegistered = true
        Helpshift.registerPushToken(token)
    }

    /**
     * Call this method when you want to open helpshift chat screen.
     * @param navFrom - where user opens
     */
    @JvmStatic
    fun openChat(activity: Activity, navFrom: String) {
        val usageEvent =
            UsageEvent.create(
                UsageEvent.EventAction.open_helpshift_chat,
                UsageEvent.EventCategory.general
            )
        usageEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)
        usageEvent.submit()

        // This is to check if user is logged in or out.
        updateUserInfo()
        // updateUserInfo runs first so the chat opens under the current login identity.
        Helpshift.showConversation(activity, buildCustomIssueFields(activity))
    }

    /**
     * Call this method when you want to present the FAQ flow.
     */
    @JvmStatic
    fun showFaq(activity: Activity) {
        // This is to check if user is logged in or out.
        updateUserInfo()
        Helpshift.showFAQs(activity, buildCustomIssueFields(activity))
    }

    /**
     * This method will install and initialize the Helpshift SDK with the domain name and the
     * application's platform id.
     */
    fun install(application: Application) {
        val configuration = mutableMapOf<String, Any>()
        configuration.put(
            "notificationIcon",
            R.drawable.flipboard_status_bar
        )
        val domain = "support.helpdesk.example"

        // Helpshift screens are locked to portrait only when the app itself is portrait-only.
        if (FlipboardManager.instance.isPortraitOnly()) {
            configuration.put("screenOrientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        }

        // Alternate builds register with a separate platform id.
        Helpshift.install(
            application,
            if (FlipboardManager.instance.isAlternateBuild()) "<helpshift-platform-id-alternate>"
            else "<helpshift-platform-id>",
            domain,
            configuration
        )

        // Attempt to register the FCM token if we haven't already.
        if (!isFcmTokenRegistered) {
            // A null token is ignored by registerToken. The flag then stays false and the next
            // install fetches again.
            PushTokens.fetchToken {
                registerToken(it)
            }
        }
    }

    private fun registerToken(token: String?) {
        token?.let { registerPushToken(it) }
    }

    /**
     * Returns true only when "origin" is exactly "helpshift"; the data is then handed to
     * Helpshift. Missing or other origins return false.
     */
    fun handlePush(data: Map<String, String>): Boolean {
        val originKey = "origin"
        val originValue = "helpshift"

        // If the Helpshift push data is detected, pass it to Helpshift for proper handling.
        if (data[originKey] == originValue) {
            Helpshift.handlePush(data)
            return true
        }

        return false
    }

    /**
     * Defaults to false, so the first install always tries to fetch a token.
     */
    private fun readFcmTokenRegistered() =
        PreferenceDelegates.booleanPreference(AppPreferences.get(), "helpshift_x_fcm_key_registered", false)

    /**
     * Opens the Helpshift screen for the given publish id.
     */
    fun showConversation(activity: Activity, publishId: String) {
        updateUserInfo()
        Helpshift.showSingleFAQ(activity, publishId, buildCustomIssueFields(activity))
    }

    private fun updateUserInfo() {
        val user = FlipboardManager.instance.getUser()
        if (user.isLoggedOut()) {
            //if user is logged out
            Helpshift.logout()
        } else {
            // Email and name are null when the user has no "flipboard" account; uid is always
            // sent.
            val account = user.getAccount("flipboard")
            Helpshift.login(
                mapOf(
                    "userId" to user.uid,
                    "userEmail" to account?.email,
                    "userName" to account?.name
                )
            )
        }
    }
}
