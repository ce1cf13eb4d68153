/*
 * Builds a usage event fluently: create it with an action and a category, chain set calls for its
 * fields, then submit logs one info line under the usage tag.
 */
package flipboard.toolbox.usage

import android.util.Log

class UsageEvent private constructor(private val eventAction: EventAction, private val eventCategory: EventCategory) {
    enum class EventAction { enter, open_helpshift_chat }

    enum class EventCategory { general }

    enum class CommonEventData { type, url, method, nav_from, section_id, refer_url }

    enum class EventDataType { adjust_deep_link }

    enum class MethodEventData { existing_user, new_user }

    /**
     * A linked map keeps insertion order, so the log lists fields in the order they were first
     * set. Setting a key again keeps its place but takes the new value.
     */
    private val data = linkedMapOf<CommonEventData, Any?>()

    fun set(key: CommonEventData, value: Any?): UsageEvent {
        data[key] = value
        return this
    }

    /**
     * Hands the event to the usage log: one line with the action, the category and every field set.
     */
    fun submit() {
        Log.i(TAG, "$eventAction $eventCategory ${data.entries.joinToString(" ")}")
    }

    companion object {
        const val TAG = "usage"

        @JvmStatic
        fun create(eventAction: EventAction, eventCategory: EventCategory) = UsageEvent(eventAction, eventCategory)
    }
}
