/*
 * Reports whether the video ad player is active, and isActive always returns true.
 */
package ads

/**
 * The ad media player that plays video ads.
 */
object AmpManager {
    fun isActive(): Boolean = true
}
