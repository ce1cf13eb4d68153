/*
 * One shared, mutable settings object for the whole process. current() always returns the same
 * instance, so every reader sees a change at once.
 */
package flipboard.service

/**
 * Settings that can change while the app runs.
 */
class ConfigSettings {
    var happyUserMinimumDaysSinceLastCrash = 7
    var happyUserMinimumDetailViewsSinceLastCrash = 10
    var happyUserHasOwnLocale = false
    var activeUserMinimumAppUsesLastPeriod = 5

    /** In days. */
    var activeUserMinimumAppUsesPeriod = 30

    companion object {
        private val settings = ConfigSettings()

        @JvmStatic
        fun current(): ConfigSettings = settings
    }
}
