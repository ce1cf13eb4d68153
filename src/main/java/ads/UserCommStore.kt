/*
 * Records, per id, whether a user communication was seen, as a preference flag that defaults to
 * false.
 */
package ads

import flipboard.service.AppPreferences

object UserCommStore {
    private fun prefKey(id: String) = "has_seen_user_comm_$id"

    fun hasSeenComm(id: String): Boolean =
        AppPreferences.get().getBoolean(prefKey(id), false)

    fun setHasSeenComm(id: String, hasSeen: Boolean) {
        AppPreferences.get().edit().putBoolean(prefKey(id), hasSeen).apply()
    }
}
