/*
 * A named log switch, off by default, plus a shared default log.
 */
package flipboard.util

/**
 * A named log that can be switched on.
 */
class LogTag(val name: String) {
    var isEnabled = false

    companion object {
        val defaultLog = LogTag("default")

        fun appTag() = "flipboard"
    }
}
