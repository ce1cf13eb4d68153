/*
 * Tests HappyUserTracker against ConfigSettings and the preference store. It covers when a user
 * counts as happy, how the own-locale and crash-age rules can veto that, how old launches are
 * pruned, and how the pending flag is taken.
 */
package ads

import flipboard.service.AppPreferences
import flipboard.service.ConfigSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HappyUserTrackerTest {
    private val settings = ConfigSettings.current()
    private val day = 86_400_000L

    /**
     * ConfigSettings is one shared object, so each test first resets it to lenient values: one
     * launch per 30 days and two detail views.
     */
    @Before
    fun lenientSettings() {
        settings.happyUserMinimumDaysSinceLastCrash = 0
        settings.happyUserMinimumDetailViewsSinceLastCrash = 2
        settings.happyUserHasOwnLocale = false
        settings.activeUserMinimumAppUsesLastPeriod = 1
        settings.activeUserMinimumAppUsesPeriod = 30
    }

    private fun launches() = AppPreferences.get().getStringSet("active_user_key_app_launches", null)!!

    @Test
    fun userWithLaunchesAndDetailViewsIsHappy() {
        HappyUserTracker.recordDetailView()
        // After one view the user is not yet happy; the second view reaches the minimum of two,
        // and then they are.
        assertFalse(HappyUserTracker.isHappyUser())
        HappyUserTracker.recordDetailView()
        assertTrue(HappyUserTracker.isHappyUser())
    }

    @Test
    fun eachRuleCanMakeTheUserUnhappy() {
        repeat(2) { HappyUserTracker.recordDetailView() }
        assertTrue(HappyUserTracker.isHappyUser())

        settings.activeUserMinimumAppUsesLastPeriod = 2
        assertFalse(HappyUserTracker.isHappyUser())
        settings.activeUserMinimumAppUsesLastPeriod = 1

        // Requiring an own locale fails until KEY_OWN_LOCALE holds one. A last crash two days back
        // then passes the one-day minimum.
        settings.happyUserHasOwnLocale = true
        assertFalse(HappyUserTracker.isHappyUser())
        AppPreferences.get().edit().putString(LocaleHelper.KEY_OWN_LOCALE, "fr_FR").apply()
        assertTrue(HappyUserTracker.isHappyUser())

        settings.happyUserMinimumDaysSinceLastCrash = 1
        assertFalse(HappyUserTracker.isHappyUser())
        AppPreferences.get().edit().putLong("happy_user_key_last_crash", System.currentTimeMillis() - 2 * day).apply()
        assertTrue(HappyUserTracker.isHappyUser())

        // After recordLastCrash the detail-view count is gone, so even with the crash-age rule at
        // zero the user is not happy.
        HappyUserTracker.recordLastCrash()
        settings.happyUserMinimumDaysSinceLastCrash = 0
        assertFalse(AppPreferences.get().contains("happy_user_key_detail_views_since_last_crash"))
        assertFalse(HappyUserTracker.isHappyUser())
    }

    @Test
    fun launchesOlderThanThePeriodArePruned() {
        // Here day is one day in milliseconds. With a 30-day period, the 31-day-old launch is
        // pruned and the 29-day-old one is kept, and the new launch brings the count back to two.
        val now = System.currentTimeMillis()
        val old = (now - 31 * day).toString()
        val recent = (now - 29 * day).toString()
        AppPreferences.get().edit().putStringSet("active_user_key_app_launches", setOf(old, recent)).apply()

        HappyUserTracker.recordAppLaunch()

        assertEquals(2, launches().size)
        assertTrue(recent in launches() && old !in launches())
    }

    @Test
    fun pendingFlagIsTakenOnce() {
        // takePendingFlag returns the flag and clears it, so the second call returns false.
        HappyUserTracker.setPendingFlag(true)
        assertTrue(HappyUserTracker.takePendingFlag())
        assertFalse(HappyUserTracker.takePendingFlag())
    }
}
