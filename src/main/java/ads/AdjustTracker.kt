/*
 * Connects the app to the Adjust SDK: initialize configures it for production, registers listeners
 * for deferred deep links and attribution changes, starts it and tags every callback with the
 * user's uid. Attribution changes persist the tracker token, campaign and ad group in the default
 * preferences. A deferred deep link triggers an attribution lookup, after which the link is tagged
 * with a tracker token, logged as a usage event, and its query parameters are handed to
 * DeepLinkAnalytics. The persisted token is shared: storeAttribution overwrites it, while
 * handleAttribution reads it and fills it only when it is still null.
 */
package ads

import common.PreferenceDelegates

import android.content.Context
import android.net.Uri

import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustAttribution
import com.adjust.sdk.AdjustConfig

import flipboard.service.AppPreferences
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent

import analytics.DeepLinkAnalytics

object AdjustTracker {
    var token: String? by PreferenceDelegates.stringPreference(AppPreferences.getDefaultPreferences(), "adjust_token")
    var adCampaign: String? by PreferenceDelegates.stringPreference(AppPreferences.getDefaultPreferences(), "adjust_ad_campaign")
    var adGroup: String? by PreferenceDelegates.stringPreference(AppPreferences.getDefaultPreferences(), "adjust_ad_group")
    
    @JvmStatic
    fun initialize(context: Context, appToken: String) {
        val adjustConfig = AdjustConfig(context, appToken, "production")
        // Passing false makes the listener return false, which tells the SDK not to open the
        // deferred link itself.
        adjustConfig.setOnDeferredDeeplinkResponseListener { uri -> handleDeferredDeeplink(false, uri) }
        adjustConfig.setOnAttributionChangedListener { attribution ->
            storeAttribution(attribution)
        }
        // The listeners must be set on the config before this call, since the SDK is started from
        // the config as it stands here.
        Adjust.initSdk(adjustConfig)
        val uid = FlipboardManager.instance.getUser().uid
        setUid(uid)
    }
    
    private fun handleDeferredDeeplink(launchDeeplink: Boolean, uri: Uri): Boolean {
        // The attribution arrives through a callback, so this method returns before the link is
        // tagged and logged.
        Adjust.getAttribution { attribution ->
            handleAttribution(uri, attribution)
        }
        return launchDeeplink
    }
    
    private fun handleAttribution(deeplink: Uri, attribution: AdjustAttribution) {
        var uri = deeplink
        // A token already stored is preferred over the attribution's; for example, with "abc"
        // stored, adjust_t=abc is appended as a query parameter.
        if (token != null) {
            uri = uri.buildUpon().appendQueryParameter("adjust_t", token).build()
        } else {
            val trackerToken = attribution.trackerToken
            if (trackerToken != null) {
                // The token is persisted so that later links reuse it.
                token = trackerToken
                uri = uri.buildUpon().appendQueryParameter("adjust_t", token).build()
            }
        }
        val navFrom = uri.getQueryParameter("from")
        val sectionId = uri.getQueryParameter("section_id")
        val referUrl = uri.getQueryParameter("refer_url")
        val event = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
            .set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.adjust_deep_link)
            .set(UsageEvent.CommonEventData.url, uri.toString())
            .set(UsageEvent.CommonEventData.method, if (OnboardingState.isOnboardingPending) UsageEvent.MethodEventData.new_user else UsageEvent.MethodEventData.existing_user)
        if (navFrom != null) {
            event.set(UsageEvent.CommonEventData.nav_from, navFrom)
        }
        if (sectionId != null) {
            event.set(UsageEvent.CommonEventData.section_id, sectionId)
        }
        if (referUrl != null) {
            event.set(UsageEvent.CommonEventData.refer_url, referUrl)
        }
        event.submit()
        DeepLinkAnalytics.setNavFrom(navFrom)
        // A link with from=home and no section_id is recorded under the section id
        // flipboard/coverstories.
        DeepLinkAnalytics.setSectionId(if (sectionId == null && "home" == navFrom) "flipboard/coverstories" else sectionId)
        DeepLinkAnalytics.setUrl(uri.toString())
        DeepLinkAnalytics.setReferUrl(referUrl)
        val promotionId = uri.getQueryParameter("promotion_id")
        // The promotion id is saved to the global preferences, not the default ones, and only when
        // the link came from a promotion.
        if ("promotion" == navFrom && promotionId != null) {
            AppPreferences.getGlobalPreferences().edit().putString("install_promotion_id", promotionId).apply()
        }
    }
    
    private fun storeAttribution(attribution: AdjustAttribution) {
        token = attribution.trackerToken
        adCampaign = attribution.campaign
        adGroup = attribution.adgroup
    }
    
    fun setUniqueId(udid: String) {
        // The value is attached as a callback parameter to every event the SDK reports after this
        // call.
        Adjust.addGlobalCallbackParameter("unique_id", udid)
    }
    
    fun setUid(uid: String) {
        Adjust.addGlobalCallbackParameter("uid", uid)
    }
}
