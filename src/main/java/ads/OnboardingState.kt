/*
 * Keeps the onboarding state as an int preference, created lazily.
 */
package ads

import common.PreferenceDelegates
import extensions.Delegates

import flipboard.service.AppPreferences

object OnboardingState {
    @JvmStatic
    var state: Int by Delegates.lazyDelegate { createStatePreference() }

    fun clearState() {
        AppPreferences.getDefaultPreferences().edit().remove("flipboard.app.PREF_KEY_ONBOARDING_STATE").apply()
    }
    
    val isOnboardingPending: Boolean
        get() = state.let { it == 0 || it == 3 }
    
    private fun createStatePreference() =
        PreferenceDelegates.intPreference(AppPreferences.getDefaultPreferences(), "flipboard.app.PREF_KEY_ONBOARDING_STATE", -1)
}
