package ads

import android.annotation.SuppressLint
import android.text.format.DateUtils
import common.PreferenceDelegates
import flipboard.service.AppPreferences
import flipboard.service.ConfigSettings
import flipboard.service.FlipboardManager

/**
 * Tracks usage to try to identify users who are happy with the app.
 */
object HappyUserTracker {
    /**
     * Set by setPendingFlag and cleared by takePendingFlag; both are synchronized, so a set flag
     * is handed to exactly one taker.
     */
    private var pendingFlag = false

    @JvmStatic
    @Synchronized
    fun setPendingFlag(flagOnSessionStart: Boolean) {
        this.pendingFlag = flagOnSessionStart
    }

    @JvmStatic
    @Synchronized
    fun takePendingFlag(): Boolean {
        // Read and reset happen under the same lock, so two callers never both receive true for
        // one set.
        val result = pendingFlag
        pendingFlag = false
        return result
    }

    /**
     * Number of recorded app launches.
     */
    private val appUsesCount: Int
        get() = PreferenceDelegates.getStringSet(
            AppPreferences.get(),
            "active_user_key_app_launches"
        )?.size ?: 0

    /**
     * Checks the user against the configured happy-user criteria.
     * @return true if the user is happy
     */
    @JvmStatic
    fun isHappyUser(): Boolean {
        val prefs = FlipboardManager.instance.getSharedPreferences()
        val settings = ConfigSettings.current()

        var lastCrash = prefs.getLong("happy_user_key_last_crash", 0L)
        // With no crash recorded, the first check stores the current time as the crash time. The
        // days-since-crash wait therefore starts at the first check instead of always passing
        // against zero.
        if (lastCrash == 0L) {
            lastCrash = System.currentTimeMillis()
            prefs.edit().putLong("happy_user_key_last_crash", lastCrash).apply()
        }

        // has enough time passed since the last crash? (days converted to milliseconds)
        if (System.currentTimeMillis() - lastCrash < settings.happyUserMinimumDaysSinceLastCrash * DateUtils.DAY_IN_MILLIS) {
            return false
        }

        // has the user opened enough detail views since the last crash?
        val detailViews = prefs.getInt("happy_user_key_detail_views_since_last_crash", 0)
        // This counter is only reset by recordLastCrash, so it counts views since the last crash,
        // or since counting began.
        if (detailViews < settings.happyUserMinimumDetailViewsSinceLastCrash) {
            return false
        }

        // Should the user have their own locale
        if (settings.happyUserHasOwnLocale && !LocaleHelper.hasOwnLocale()) {
            return false
        }

        // has the user launched the app often enough in the configured period?
        return appUsesCount >= settings.activeUserMinimumAppUsesLastPeriod
    }

    /**
     * Records the current launch time and drops launches older than the configured period.
     */
    @JvmStatic
    fun recordAppLaunch() {
        val prefs = FlipboardManager.instance.getSharedPreferences()
        val launches =
            PreferenceDelegates.getStringSet(AppPreferences.get(), "active_user_key_app_launches") ?: setOf()
        val settings = ConfigSettings.current()

        // Every stored entry must parse as a Long, or toLong throws. Old entries are only pruned
        // here, so appUsesCount can still include expired launches until the next launch. With a
        // 30-day period, the cutoff is 30 * 86_400_000 = 2_592_000_000 ms.
        val timestampsString = launches
            .map { it.toLong() }
            .filter { System.currentTimeMillis() - it < settings.activeUserMinimumAppUsesPeriod * DateUtils.DAY_IN_MILLIS }
            .map { it.toString() }

        // Launches are kept as a string set, so two launches in the same millisecond count once.
        val newLaunches = timestampsString.toMutableSet()
        newLaunches.add(System.currentTimeMillis().toString())
        prefs.edit().putStringSet("active_user_key_app_launches", newLaunches).apply()
    }

    /**
     * Record the time of the last reported crash.
     */
    @JvmStatic
    @SuppressLint("CommitPrefEdits")
    fun recordLastCrash() {
        val prefs = FlipboardManager.instance.getSharedPreferences()
        // Uses a synchronous commit, unlike the apply calls elsewhere. The new crash time and the
        // reset of the detail-view count are written in one edit.
        prefs.edit()
            .putLong("happy_user_key_last_crash", System.currentTimeMillis())
            .remove("happy_user_key_detail_views_since_last_crash")
            .commit()
    }

    /**
     * Record a view of a detail view.
     */
    @JvmStatic
    fun recordDetailView() {
        val prefs = FlipboardManager.instance.getSharedPreferences()
        prefs.edit().putInt(
            "happy_user_key_detail_views_since_last_crash",
            prefs.getInt("happy_user_key_detail_views_since_last_crash", 0) + 1
        )
            .apply()
    }
}
