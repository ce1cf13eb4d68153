/*
 * Build feature switches; videoAdsEnabled always returns true.
 */
package flipboard.service

object FeatureFlags {
    /** Video ads are on in this build. */
    fun videoAdsEnabled(): Boolean = true
}
