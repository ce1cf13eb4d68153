package ads

import android.util.Log

import com.amazon.device.ads.AdError
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdResponse

import adconfig.AdSlotConfig

import flipboard.model.FlintAd
import flipboard.service.AdService
import flipboard.service.AdService.AdHolder
import flipboard.service.FeatureFlags
import flipboard.service.Section
import flipboard.util.LogTag

import adsupport.AdRequestContext
import adsupport.AdUtils

import Sc.l_2
import Sc.m_2
import Sc.o_2

import holders.ValueSupplier

import Vc.f_2

import extensions.Observables

object NativeAdHelper {
    /**
     * Maps the limit-ad-tracking supplier to a load for one ad slot. The loader is chosen from the
     * ad type and item kind, and every result then goes through BrandSafetyLoader.
     */
    private class AdFetchFunction(
        private val ad: FlintAd,
        private val position: Int,
        private val fallbackAd: FlintAd?,
        private val section: Section?,
        private val adWidth: Int,
        private val adHeight: Int,
        private val slotConfig: AdSlotConfig,
        private val requiresBrandSafety: Boolean,
        private val sponsored: Boolean,
        private val canDisplayVideoAd: Boolean,
        private val requestContext: AdRequestContext?,
        private val keywords: List<String>?,
        private val useSectionAdUnit: Boolean,
        private val amazonTamEnabled: Boolean
    ) : f_2<ValueSupplier<String>, o_2<out AdHolder>> {

        override fun apply(isLimitAdTrackingEnabled: ValueSupplier<String>): o_2<out AdHolder> {

            // The default log tag logs under the base tag alone. Any other tag logs as "base:
            // name".
            val logTag = AdService.log
            if (logTag.isEnabled()) {
                Log.d(
                    if (logTag == LogTag.DEFAULT) LogTag.baseTag() else LogTag.baseTag() + ": " + logTag.getName(),
                    "Ad position: $position, ad type: ${ad.ad_type}, ad item type: ${ad.item?.type} "
                )
            }

            // The ad and the fallback get the same position before targeting is built and a loader
            // runs, so both report the same slot.
            ad.setPosition(position)
            fallbackAd?.setPosition(position)

            val adHolder = AdService.AdHolder(ad)
            val unit = if (section != null) AdUtils.getAdUnit(section) else null

            val adSizes = NativeAdHelper.getSupportedAdSizes(adWidth, adHeight, slotConfig, requiresBrandSafety)

            val targeting = AdUtils.getCustomTargeting(
                sponsored,
                requiresBrandSafety,
                position,
                canDisplayVideoAd,
                unit,
                requestContext,
                fallbackAd,
                isLimitAdTrackingEnabled.get()
            )

            // The fallback ad is only passed on if it has an flcpm and is either no video or its video can be played
            val willSecondLookVideoAdPlay = FeatureFlags.videoAdsEnabled() && AmpManager.isActive() && canDisplayVideoAd
            val useFallbackAd = fallbackAd?.flcpm != null && (!fallbackAd.isVast() || willSecondLookVideoAdPlay)

            // The first matching branch wins. A standard MRAID ADX item never reaches the redirect
            // or direct branches, even if later conditions would match.
            val fetch = when {
                ad.ad_type == "standard" && ad.item.isMraidAdx() -> {
                    NativeAdHelper.loadDfpBannerAd(adHolder, section, requiresBrandSafety, keywords, adSizes, targeting)
                }

                ad.ad_type == "native" && ad.item.isNativeAdx() -> {
                    NativeAdHelper.loadDfpNativeAd(adHolder, section, requiresBrandSafety, adWidth, adHeight, keywords, null, targeting, false, null)
                }

                // A redirect needs a unit id, from the section or the item itself. Without either,
                // the ad falls through to the direct check below.
                ad.ad_type == "native" && (ad.item?.isDfpRedirect() == true) && (unit != null || ad.item.dfp_unit_id != null) -> {
                    // When useSectionAdUnit is set, the section's unit replaces the item's
                    // dfp_unit_id. The Amazon block check below then uses that replaced id.
                    if (useSectionAdUnit && unit != null) {
                        // Use the section's ad unit id
                        adHolder.ad.item.dfp_unit_id = unit.unit_id
                    }

                    val isAmazonBlocked = AdUtils.isAmazonBlocked(adHolder.ad.item.dfp_unit_id)

                    // TAM targeting only uses standard mrec ad size 300x250
                    val tamAdSize = if (amazonTamEnabled && !isAmazonBlocked) adSizes.find { it.width == 300 && it.height == 250 } else null

                    // With TAM disabled, blocked, or no 300x250 size among the supported sizes,
                    // the redirect loads at once without waiting for Amazon. The start time is
                    // taken when the TAM request is scheduled.
                    if (tamAdSize != null) {
                        Observables.scheduled(NativeAdHelper.fetchAmazonTargeting())
                            .K(TamTargetingMapper(ad, System.currentTimeMillis(), adHolder, section, requiresBrandSafety, adWidth, adHeight, keywords, adSizes, targeting, slotConfig, useFallbackAd, fallbackAd, useSectionAdUnit))
                    } else {
                        NativeAdHelper.loadDfpRedirectAd(adHolder, section, requiresBrandSafety, adWidth, adHeight, keywords, adSizes, targeting, slotConfig.getId(), if (useFallbackAd) fallbackAd else null, useSectionAdUnit)
                    }
                }

                // Valid first-party ads need no network load. A VAST ad is only placed when
                // canDisplayVideoAd allows it.
                ad.isValid() && !ad.isThirdPartyNetworkAd() -> {
                    if (ad.isVast() && !canDisplayVideoAd) {
                        l_2.H(IllegalArgumentException("Can't place a vast video ad because not enough time has past since last video ad watched time or not in first ad slot"))
                    } else {
                        NativeAdHelper.attachAdHolder(adHolder)
                        l_2.Z(adHolder)
                    }
                }

                else -> {
                    l_2.H(IllegalArgumentException("Unknown ad type: ${ad.ad_type}"))
                }
            }

            // Every branch, including the error ones, goes through BrandSafetyLoader with the same
            // holder.
            return fetch.K(BrandSafetyLoader(ad, adHolder))

        }
    }

    /**
     * Turns the Amazon TAM callback into one emission of custom targeting, followed by completion.
     */
    class TamAdCallback(private val emitter: m_2<Map<String, Any>>) : DTBAdCallback {
        override fun onFailure(adError: AdError) {
            val logTag = AdService.log
            if (logTag.isEnabled()) {
                Log.d(
                    if (logTag == LogTag.DEFAULT) LogTag.baseTag() else LogTag.baseTag() + ": " + logTag.getName(),
                    "Amazon TAM request failed, error: ${adError.message}"
                )
            }

            // Failure emits an empty map instead of an error, so a TAM failure adds no targeting.
            emitter.b(emptyMap())
            emitter.onComplete()
        }

        override fun onSuccess(adResponse: DTBAdResponse) {
            val customTargeting = adResponse.defaultDisplayAdsRequestCustomParams

            val logTag = AdService.log
            if (logTag.isEnabled()) {
                Log.d(
                    if (logTag == LogTag.DEFAULT) LogTag.baseTag() else LogTag.baseTag() + ": " + logTag.getName(),
                    "Amazon TAM request loaded, custom parameters: ${customTargeting.entries.joinToString { "${it.key}=${it.value}" }}"
                )
            }

            emitter.b(customTargeting)
            emitter.onComplete()
        }
    }
}
