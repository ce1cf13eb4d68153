/*
 * Checks that OnboardingState keeps its state under the onboarding key of the default preferences,
 * reading -1 when unset. Onboarding counts as pending for states 0 and 3 but not for -1 or 1, and
 * clearState brings the state back to -1.
 */
package ads

import flipboard.service.AppPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OnboardingStateTest {
    @Test
    fun stateIsKeptClearedAndPendingFor0And3() {
        assertEquals(-1, OnboardingState.state)
        assertFalse(OnboardingState.isOnboardingPending)

        OnboardingState.state = 3
        assertEquals(3, AppPreferences.getDefaultPreferences().getInt("flipboard.app.PREF_KEY_ONBOARDING_STATE", -1))
        assertTrue(OnboardingState.isOnboardingPending)
        OnboardingState.state = 0
        assertTrue(OnboardingState.isOnboardingPending)
        OnboardingState.state = 1
        assertFalse(OnboardingState.isOnboardingPending)

        OnboardingState.clearState()
        assertEquals(-1, OnboardingState.state)
    }
}
