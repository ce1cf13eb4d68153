/*
 * Robolectric tests of how AdjustTracker reacts to attribution callbacks. They check the token,
 * campaign and group it keeps, the deep link it tags and records in DeepLinkAnalytics, the
 * promotion id it stores, the usage line it logs, and the ids it sends as global callback
 * parameters.
 */
package ads

import analytics.DeepLinkAnalytics
import android.net.Uri
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustAttribution
import flipboard.service.AppPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AdjustTrackerTest {
    /**
     * Resets to an empty attribution and no saved token, so values from one test cannot leak into
     * the next.
     */
    @Before
    fun noSavedAttribution() {
        Adjust.attribute(AdjustAttribution(), null)
        AdjustTracker.token = null
    }

    @Test
    fun deferredDeepLinkIsTaggedRecordedAndStored() {
        // With this onboarding state, the expected usage line reports the method new_user.
        OnboardingState.state = 0
        Adjust.attribute(
            AdjustAttribution("trk", "spring", "group-a"),
            Uri.parse("app://open?from=promotion&section_id=sec&refer_url=ref&promotion_id=p1")
        )

        assertEquals("trk", AdjustTracker.token)
        assertEquals("spring", AdjustTracker.adCampaign)
        assertEquals("group-a", AdjustTracker.adGroup)
        // The tracker token is appended to the link's own query as adjust_t. For example,
        // "...&promotion_id=p1" becomes "...&promotion_id=p1&adjust_t=trk".
        val url = "app://open?from=promotion&section_id=sec&refer_url=ref&promotion_id=p1&adjust_t=trk"
        assertEquals(url, DeepLinkAnalytics.url)
        assertEquals("promotion", DeepLinkAnalytics.navFrom)
        assertEquals("sec", DeepLinkAnalytics.sectionId)
        assertEquals("ref", DeepLinkAnalytics.referUrl)
        // The link's promotion_id is expected in the global store under install_promotion_id.
        assertEquals("p1", AppPreferences.getGlobalPreferences().getString("install_promotion_id", null))
        val usage = ShadowLog.getLogsForTag("usage").last().msg
        assertTrue(usage, usage.startsWith("enter general type=adjust_deep_link url=$url method=new_user nav_from=promotion"))
    }

    @Test
    fun savedTokenWinsAndHomeDefaultsTheSection() {
        val attribution = AdjustAttribution("trk")
        Adjust.attribute(attribution, null)
        // The saved token beats the attribution's own, as adjust_t=saved shows. With from=home and
        // no section_id, the section defaults, and no promotion id is stored.
        AdjustTracker.token = "saved"

        Adjust.attribute(attribution, Uri.parse("app://open?from=home&promotion_id=p2"))

        assertEquals("app://open?from=home&promotion_id=p2&adjust_t=saved", DeepLinkAnalytics.url)
        assertEquals("flipboard/coverstories", DeepLinkAnalytics.sectionId)
        assertNull(AppPreferences.getGlobalPreferences().getString("install_promotion_id", null))
    }

    @Test
    fun attributionChangeOverwritesWithNulls() {
        Adjust.attribute(AdjustAttribution("trk", "spring"), null)
        // The new attribution replaces the old one field by field, so its missing token clears trk
        // instead of keeping it. With no token, the link is recorded without an adjust_t.
        Adjust.attribute(AdjustAttribution(campaign = "autumn"), Uri.parse("app://open"))

        assertNull(AdjustTracker.token)
        assertEquals("autumn", AdjustTracker.adCampaign)
        assertEquals("app://open", DeepLinkAnalytics.url)
    }

    @Test
    fun idsAreSentAsCallbackParameters() {
        AdjustTracker.setUniqueId("udid-1")
        AdjustTracker.setUid("42")

        assertEquals("udid-1", Adjust.globalCallbackParameters["unique_id"])
        assertEquals("42", Adjust.globalCallbackParameters["uid"])
    }
}
