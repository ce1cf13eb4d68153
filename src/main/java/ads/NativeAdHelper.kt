package ads

import adconfig.AdSlotConfig
import adtemplates.CollectionAdData
import adtemplates.ContentAdData
import adtemplates.StoryboardAdData
import android.util.Log
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.ads.nativead.NativeCustomFormatAd
import extensions.Observables
import flipboard.model.BrandSafetyKeys
import flipboard.model.DfpAdSize
import flipboard.model.FeedItemRenderHints
import flipboard.model.FeedItemStream
import flipboard.model.FlintAd
import flipboard.model.Image
import flipboard.service.AdService
import flipboard.service.BrandSafetyManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.LogTag
import rxutil.EmptyObserver
import rxutil.ValueSupplier

/**
 * Fills the ad holder with the first group item of a promoted collection stream,
 * then loads the optional FSA companion ad.
 */
internal class PromotedCollectionStreamConsumer(
    private val adHolder: AdService.AdHolder,
    private val lineItemId: String?,
    private val creativeId: String?,
    private val adData: CollectionAdData,
    private val emitter: pd.e_2<AdService.AdHolder>,
    private val width: Int,
    private val height: Int,
    private val customFormatAd: NativeCustomFormatAd
) : Vc.e_2<FeedItemStream> {

    override fun accept(feedItemStream: FeedItemStream) {
        // Only a group item with a non-empty items list qualifies. A null stream gives no item and
        // ends in the error at the bottom.
        val item = feedItemStream.stream?.firstOrNull { it.isGroup && Observables.isNotNullOrEmpty(it.items) }
        if (item != null) {
            val ad = adHolder.ad
            item.dfpNativeCustomTemplateAd = customFormatAd
            item.advertiserName = adData.advertiserName
            item.presentedBy = adData.presentedBy
            val authorUrl = adData.authorUrl
            // When the f check on authorUrl gives a value, it is kept as the author URL. Otherwise
            // the same value, even null, becomes the author username and the service is set to
            // "flipboard".
            if ((if (authorUrl != null) xf.v_2.k.f(authorUrl) else null) != null) {
                item.authorURL = adData.authorUrl
            } else {
                item.authorUsername = adData.authorUrl
                item.service = "flipboard"
            }
            item.brandSafetyAd = adData.brandSafetyAd
            val headerImageUrl = adData.headerImage?.uri?.toString()
            // The header image is set only when a URL exists. Existing group render hints are
            // reused so their other fields survive.
            if (headerImageUrl != null) {
                val groupRenderHints = item.groupRenderHints ?: FeedItemRenderHints()
                groupRenderHints.headerImage = Image(null, null, headerImageUrl, null, null, null, 0, 0, null, null, null, false)
                item.groupRenderHints = groupRenderHints
            }
            ad.item = item
            val holderAd = adHolder.ad
            holderAd.lineItemId = lineItemId
            holderAd.creativeId = creativeId
            holderAd.franchiseId = item.remoteid
            adHolder.ad.franchiseType = item.type
            // The holder is attached before emitting so the item is linked to it when subscribers
            // receive it.
            NativeAdHelper.attachAdHolder(adHolder)
            val fsaAdUnitId = adData.fsaAdUnitId
            // Without an FSA ad unit the holder is emitted at once. The return keeps control from
            // falling through to the "no collection" error below.
            if (fsaAdUnitId == null) {
                emitter.b(adHolder)
                emitter.onComplete()
                return
            }
            // The companion request is subscribed with an empty observer because its result only
            // reaches the emitter through these consumers. A companion failure ends the whole ad
            // with an error, not with a holder lacking a companion.
            Observables.applySchedulers(NativeAdHelper.loadCompanionAd(null, fsaAdUnitId, width, height))
                .C(PromotedCollectionCompanionConsumer(adHolder, emitter))
                .A(PromotedCollectionCompanionErrorConsumer(emitter))
                .c(EmptyObserver())
            return
        }
        emitter.onError(IllegalStateException("no collection is returned"))
    }
}

internal class PromotedCollectionCompanionConsumer(
    private val adHolder: AdService.AdHolder,
    private val emitter: pd.e_2<AdService.AdHolder>
) : Vc.e_2<AdService.AdHolder> {

    override fun accept(companionAdHolder: AdService.AdHolder) {
        // The companion is stored before emitting so subscribers see it on the holder.
        adHolder.ad.dfp_companion_ad = companionAdHolder
        emitter.b(adHolder)
        emitter.onComplete()
    }
}

internal class PromotedCollectionCompanionErrorConsumer(
    private val emitter: pd.e_2<AdService.AdHolder>
) : Vc.e_2<Throwable> {

    /**
     * Logging is only for debugging. The error still propagates and drops the promoted collection.
     */
    override fun accept(throwable: Throwable) {
        val log = AdService.log
        if (log.isEnabled) {
            Log.d(
                if (log == LogTag.defaultLog) LogTag.appTag() else LogTag.appTag() + ": " + log.name,
                "promoted collection FSA failed to load, dropping promoted collection"
            )
        }
        emitter.onError(throwable)
    }
}

internal class PromotedCollectionErrorConsumer(
    private val emitter: pd.e_2<AdService.AdHolder>
) : Vc.e_2<Throwable> {

    /**
     * Errors from loading the collection stream are forwarded unchanged.
     */
    override fun accept(throwable: Throwable) {
        emitter.onError(throwable)
    }
}

/**
 * Fills the ad holder with the first post or video of a promoted content stream,
 * then loads the optional FSA companion ad.
 */
internal class PromotedContentStreamConsumer(
    private val adHolder: AdService.AdHolder,
    private val lineItemId: String?,
    private val creativeId: String?,
    private val adData: ContentAdData,
    private val emitter: pd.e_2<AdService.AdHolder>,
    private val width: Int,
    private val height: Int,
    private val customFormatAd: NativeCustomFormatAd
) : Vc.e_2<FeedItemStream> {

    override fun accept(feedItemStream: FeedItemStream) {
        // The first post or video is used, and any earlier items of other types are skipped.
        val item = feedItemStream.stream?.firstOrNull { it.isPost || it.isVideo }
        if (item != null) {
            val ad = adHolder.ad
            item.dfpNativeCustomTemplateAd = customFormatAd
            item.advertiserName = adData.advertiserName
            val authorUrl = adData.authorUrl
            if ((if (authorUrl != null) xf.v_2.k.f(authorUrl) else null) != null) {
                item.authorURL = adData.authorUrl
            } else {
                item.authorUsername = adData.authorUrl
                item.service = "flipboard"
            }
            item.brandSafetyAd = adData.brandSafetyAd
            // A missing image is left as is. Only an image with a zero width or height is resized.
            val availableImage = item.availableImage
            // Fall back to the item's own size when the image has no usable dimensions.
            if (availableImage != null
                && (availableImage.original_width == 0 || availableImage.original_height == 0)
            ) {
                availableImage.original_width = Ld.j_2.e(item.width, 0)
                availableImage.original_height = Ld.j_2.e(item.height, 0)
            }
            ad.item = item
            val holderAd = adHolder.ad
            holderAd.lineItemId = lineItemId
            holderAd.creativeId = creativeId
            // This item is linked to its holder directly instead of through attachAdHolder.
            holderAd.item.adHolder = adHolder
            val fsaAdUnitId = adData.fsaAdUnitId
            if (fsaAdUnitId == null) {
                emitter.b(adHolder)
                emitter.onComplete()
                return
            }
            Observables.applySchedulers(NativeAdHelper.loadCompanionAd(null, fsaAdUnitId, width, height))
                .C(PromotedContentCompanionConsumer(adHolder, emitter))
                .A(PromotedContentCompanionErrorConsumer(emitter))
                .c(EmptyObserver())
            return
        }
        emitter.onError(IllegalStateException("no content is returned"))
    }
}

internal class PromotedContentCompanionConsumer(
    private val adHolder: AdService.AdHolder,
    private val emitter: pd.e_2<AdService.AdHolder>
) : Vc.e_2<AdService.AdHolder> {

    override fun accept(companionAdHolder: AdService.AdHolder) {
        adHolder.ad.dfp_companion_ad = companionAdHolder
        emitter.b(adHolder)
        emitter.onComplete()
    }
}

internal class PromotedContentCompanionErrorConsumer(
    private val emitter: pd.e_2<AdService.AdHolder>
) : Vc.e_2<Throwable> {

    override fun accept(throwable: Throwable) {
        val log = AdService.log
        if (log.isEnabled) {
            Log.d(
                if (log == LogTag.defaultLog) LogTag.appTag() else LogTag.appTag() + ": " + log.name,
                "promoted content FSA failed to load, dropping promoted content"
            )
        }
        emitter.onError(throwable)
    }
}

internal class PromotedContentErrorConsumer(
    private val emitter: pd.e_2<AdService.AdHolder>
) : Vc.e_2<Throwable> {

    override fun accept(throwable: Throwable) {
        emitter.onError(throwable)
    }
}

/**
 * Fills the ad holder with the first section item of a promoted storyboard stream,
 * then loads the optional FSA companion ad.
 */
internal class PromotedStoryboardStreamConsumer(
    private val adHolder: AdService.AdHolder,
    private val lineItemId: String?,
    private val creativeId: String?,
    private val adData: StoryboardAdData,
    private val emitter: pd.e_2<AdService.AdHolder>,
    private val width: Int,
    private val height: Int,
    private val customFormatAd: NativeCustomFormatAd
) : Vc.e_2<FeedItemStream> {

    override fun accept(feedItemStream: FeedItemStream) {
        // Only a section item qualifies as a storyboard. Any other item type leads to the error
        // below.
        val item = feedItemStream.stream?.firstOrNull { it.isSection }
        if (item != null) {
            val ad = adHolder.ad
            item.dfpNativeCustomTemplateAd = customFormatAd
            item.sponsoredBy = adData.sponsoredBy
            // The presented-by text comes from the custom format ad's "Presentedby" asset, not
            // from the storyboard data. It is null when that asset is absent.
            val presentedBy = customFormatAd.getText("Presentedby")?.toString()
            item.presentedBy = if (presentedBy != null) NativeAdHelper.formatPresentedBy(presentedBy) else null
            item.sponsorUrl = adData.sponsorUrl
            item.sponsoredItemLogoImageUrlDarkMode = adData.darkModeLogo?.uri
            item.sponsoredItemLogoImageUrlLightMode = adData.lightModeLogo?.uri
            item.sponsoredByBrand = adData.sponsoredByBrand
            item.sponsoredUrlClickout = adData.sponsoredUrlClickout
            ad.item = item
            val holderAd = adHolder.ad
            holderAd.lineItemId = lineItemId
            holderAd.creativeId = creativeId
            NativeAdHelper.attachAdHolder(adHolder)
            val fsaAdUnitId = adData.fsaAdUnitId
            if (fsaAdUnitId == null) {
                emitter.b(adHolder)
                emitter.onComplete()
                return
            }
            Observables.applySchedulers(NativeAdHelper.loadCompanionAd(null, fsaAdUnitId, width, height))
                .C(PromotedStoryboardCompanionConsumer(adHolder, emitter))
                .A(PromotedStoryboardCompanionErrorConsumer(emitter))
                .c(EmptyObserver())
            return
        }
        emitter.onError(IllegalStateException("no storyboard is returned"))
    }
}

internal class PromotedStoryboardCompanionConsumer(
    private val adHolder: AdService.AdHolder,
    private val emitter: pd.e_2<AdService.AdHolder>
) : Vc.e_2<AdService.AdHolder> {

    override fun accept(companionAdHolder: AdService.AdHolder) {
        adHolder.ad.dfp_companion_ad = companionAdHolder
        emitter.b(adHolder)
        emitter.onComplete()
    }
}

internal class PromotedStoryboardCompanionErrorConsumer(
    private val emitter: pd.e_2<AdService.AdHolder>
) : Vc.e_2<Throwable> {

    override fun accept(throwable: Throwable) {
        val log = AdService.log
        if (log.isEnabled) {
            Log.d(
                if (log == LogTag.defaultLog) LogTag.appTag() else LogTag.appTag() + ": " + log.name,
                "promoted storyboard FSA failed to load, dropping promoted storyboard"
            )
        }
        emitter.onError(throwable)
    }
}

internal class PromotedStoryboardErrorConsumer(
    private val emitter: pd.e_2<AdService.AdHolder>
) : Vc.e_2<Throwable> {

    override fun accept(throwable: Throwable) {
        emitter.onError(throwable)
    }
}

/**
 * Emits the limit-ad-tracking flag ("1" or "0"), or an empty value when no
 * advertising id is available or the lookup fails.
 */
internal object AdvertisingIdFetcher : Vc.f_2<Int, ValueSupplier<String?>> {

    /**
     * The input value is not used. It only triggers the lookup.
     */
    override fun apply(value: Int): ValueSupplier<String?> {
        return try {
            // Any exception from this lookup, including the one thrown when it is called on the
            // main thread, becomes an empty value below instead of an error.
            val advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(FlipboardManager.instance.appContext)
            if (advertisingIdInfo.id != null) {
                // "1" means limit ad tracking is on. The flag is reported only when an advertising
                // id exists.
                ValueSupplier(if (advertisingIdInfo.isLimitAdTrackingEnabled) "1" else "0")
            } else {
                ValueSupplier(null)
            }
        } catch (ex: Exception) {
            ValueSupplier(null)
        }
    }
}

internal class BrandSafetyKeysConsumer(
    private val adHolder: AdService.AdHolder
) : Vc.e_2<BrandSafetyKeys> {

    override fun accept(brandSafetyKeys: BrandSafetyKeys) {
        adHolder.brandSafetyKeys = brandSafetyKeys
    }
}

internal class BrandSafetyKeysToAdHolder(
    private val adHolder: AdService.AdHolder
) : Vc.f_2<BrandSafetyKeys, AdService.AdHolder> {

    /**
     * The keys are ignored here because the consumer before this step has already stored them.
     */
    override fun apply(brandSafetyKeys: BrandSafetyKeys): AdService.AdHolder {
        return adHolder
    }
}

/**
 * Loads the brand safety keys of the ad when it names any; otherwise passes the holder through.
 */
internal class BrandSafetyLoader(
    private val ad: FlintAd,
    private val adHolder: AdService.AdHolder
) : Vc.f_2<AdService.AdHolder, Sc.o_2<out AdService.AdHolder>> {

    override fun apply(holder: AdService.AdHolder): Sc.o_2<out AdService.AdHolder> {
        val brandsafety = ad.brandsafety
        // Loading is skipped when brandsafety is null or when q0 holds for it.
        if (brandsafety != null && !Ze.q_2.q0(brandsafety)) {
            // The keys are stored on the holder as a side effect, then mapped back to that holder,
            // so downstream always receives the holder and never the keys.
            return BrandSafetyManager.getBrandSafetyKeys(brandsafety)
                .C(BrandSafetyKeysConsumer(adHolder))
                .a0(BrandSafetyKeysToAdHolder(adHolder))
        }
        // This path passes through the incoming holder, while the key path always yields adHolder.
        return Sc.l_2.Z(holder)
    }
}

/**
 * Records the time spent on TAM targeting and loads the DFP native ad with the
 * TAM key values merged into the custom targeting.
 */
internal class TamTargetingMerger(
    private val ad: FlintAd,
    private val startTimeMillis: Long,
    private val adHolder: AdService.AdHolder,
    private val section: Section,
    private val isPersonalizeEligible: Boolean,
    private val width: Int,
    private val height: Int,
    private val tamDfpAdUnitIds: List<String>,
    private val renderSizes: List<DfpAdSize>,
    private val customTargetingKeyValues: Map<String, Any>,
    private val adSlotConfig: AdSlotConfig,
    private val useAlternateAd: Boolean,
    private val alternateTapClickocAd: FlintAd?,
    private val tapToPlayVideoGoesDirect: Boolean
) : Vc.f_2<Map<String, Any>, Sc.o_2<out AdService.AdHolder>> {

    override fun apply(tamCustomTargetingKeyValues: Map<String, Any>): Sc.o_2<out AdService.AdHolder> {
        // Adds to any loading time already recorded rather than replacing it. For example, a start
        // of 1000 and a current time of 1250 add 250 ms.
        ad.loadingTime = ad.loadingTime + (System.currentTimeMillis() - startTimeMillis)
        return NativeAdHelper.loadDfpNativeAd(
            adHolder,
            section,
            isPersonalizeEligible,
            width,
            height,
            tamDfpAdUnitIds,
            renderSizes,
            td.T_2.q(tamCustomTargetingKeyValues, customTargetingKeyValues),
            adSlotConfig.type,
            if (useAlternateAd) alternateTapClickocAd else null,
            tapToPlayVideoGoesDirect
        )
    }
}
