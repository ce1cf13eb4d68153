/*
 * Loads ads for a feed slot as RxJava Observables of AdService.AdHolder. loadAd first reads the
 * limit-ad-tracking flag, then AdFetchFunction builds custom targeting and picks one of four
 * loads: a Google Ad Manager banner, a native load, a redirect load (optionally preceded by an
 * Amazon TAM request whose key values are merged in), or the ad emitted as it stands. Brand safety
 * keys are loaded after any of these. loadDfpAd drives an AdLoader and hands custom-format ads to
 * fillFromCustomFormatAd, where promoted formats fetch a feed stream and the matching stream
 * consumer fills the holder, possibly waiting for an FSA companion ad. One ObservableEmitter is
 * passed through each chain, and whichever consumer handles the last step finishes it with onNext
 * and onComplete, or with onError.
 */
package ads

import adconfig.AdSlotConfig
import adsupport.AdRequestContext
import adsupport.AdUtils
import adtemplates.CollectionAdData
import adtemplates.ContentAdData
import adtemplates.StoryboardAdData
import android.util.Log
import com.amazon.device.ads.AdError
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdRequest
import com.amazon.device.ads.DTBAdResponse
import com.amazon.device.ads.DTBAdSize
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.ads.nativead.NativeCustomFormatAd
import extensions.Observables
import flipboard.model.BrandSafetyKeys
import flipboard.model.DfpAdSize
import flipboard.model.FeedItem
import flipboard.model.FeedItemRenderHints
import flipboard.model.FeedItemStream
import flipboard.model.FlintAd
import flipboard.model.Image
import flipboard.service.AdService
import flipboard.service.AdService.AdHolder
import flipboard.service.BrandSafetyManager
import flipboard.service.FeatureFlags
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.LogTag
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Function
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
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
    private val emitter: ObservableEmitter<AdService.AdHolder>,
    private val width: Int,
    private val height: Int,
    private val customFormatAd: NativeCustomFormatAd
) : Consumer<FeedItemStream> {

    /**
     * Takes the first group item whose child items pass the non-empty check. A null stream or no
     * match falls through to the error at the end. The found item is changed in place and put on
     * the holder. The shared emitter is then either completed here or handed to the companion
     * consumers, so each branch finishes it once.
     */
    override fun accept(feedItemStream: FeedItemStream) {
        val item = feedItemStream.stream?.firstOrNull { it.isGroup && Observables.isNotNullOrEmpty(it.items) }
        if (item != null) {
            item.dfpNativeCustomTemplateAd = customFormatAd
            item.advertiserName = adData.advertiserName
            item.presentedBy = adData.presentedBy
            val authorUrl = adData.authorUrl
            // When authorUrl parses as an HTTP(S) URL, it is kept as the author URL. Otherwise
            // the same value, even null, becomes the author username and the service is set to
            // "flipboard".
            if (authorUrl?.toHttpUrlOrNull() != null) {
                item.authorURL = adData.authorUrl
            } else {
                item.authorUsername = adData.authorUrl
                item.service = "flipboard"
            }
            item.brandSafetyAd = adData.brandSafetyAd
            val headerImageUrl = adData.headerImage?.uri?.toString()
            if (headerImageUrl != null) {
                // Existing render hints are reused so that only headerImage is replaced and any
                // other hints on the group survive.
                val groupRenderHints = item.groupRenderHints ?: FeedItemRenderHints()
                // Only the URL is set; the dimensions are passed as 0 and the trailing flag as
                // false.
                groupRenderHints.headerImage = Image(null, null, headerImageUrl, null, null, null, 0, 0, null, null, null, false)
                item.groupRenderHints = groupRenderHints
            }
            adHolder.ad.item = item
            adHolder.ad.lineItemId = lineItemId
            adHolder.ad.creativeId = creativeId
            // The franchise id and type come from the promoted group item itself, not from the ad
            // data.
            adHolder.ad.franchiseId = item.remoteid
            adHolder.ad.franchiseType = item.type
            // Links the item back to the holder and to holder.ad, so code holding only the item
            // can reach its ad.
            NativeAdHelper.attachAdHolder(adHolder)
            val fsaAdUnitId = adData.fsaAdUnitId
            // With no FSA unit the holder is already complete and is emitted at once.
            if (fsaAdUnitId == null) {
                emitter.onNext(adHolder)
                emitter.onComplete()
                return
            }
            // The companion is loaded with a null section, so its unit comes only from
            // fsaAdUnitId, at the same width and height as the primary ad. The result and any
            // failure are handled in doOnNext/doOnError, which is why an EmptyObserver is enough
            // to subscribe.
            Observables.applySchedulers(NativeAdHelper.loadCompanionAd(null, fsaAdUnitId, width, height))
                .doOnNext(PromotedCollectionCompanionConsumer(adHolder, emitter))
                .doOnError(PromotedCollectionCompanionErrorConsumer(emitter))
                .subscribe(EmptyObserver())
            return
        }
        // Reached when the stream is null or holds no group item with children.
        emitter.onError(IllegalStateException("no collection is returned"))
    }
}

/**
 * Stores the companion holder on the primary holder's ad and finishes the primary emitter; the
 * companion holder itself is never emitted.
 */
internal class PromotedCollectionCompanionConsumer(
    private val adHolder: AdService.AdHolder,
    private val emitter: ObservableEmitter<AdService.AdHolder>
) : Consumer<AdService.AdHolder> {

    override fun accept(companionAdHolder: AdService.AdHolder) {
        adHolder.ad.dfp_companion_ad = companionAdHolder
        emitter.onNext(adHolder)
        emitter.onComplete()
    }
}

internal class PromotedCollectionCompanionErrorConsumer(
    private val emitter: ObservableEmitter<AdService.AdHolder>
) : Consumer<Throwable> {

    /**
     * A companion failure fails the whole promoted collection, so it is dropped rather than shown
     * without its companion.
     */
    override fun accept(throwable: Throwable) {
        val log = AdService.log
        if (log.isEnabled) {
            // The tag is the bare app tag for the default log, otherwise the app tag, ": " and the
            // log's name.
            Log.d(
                if (log == LogTag.defaultLog) LogTag.appTag() else LogTag.appTag() + ": " + log.name,
                "promoted collection FSA failed to load, dropping promoted collection"
            )
        }
        emitter.onError(throwable)
    }
}

/**
 * Forwards a failed feed stream fetch to the ad's emitter, so the observable built by loadDfpAd
 * errors instead of never ending.
 */
internal class PromotedCollectionErrorConsumer(
    private val emitter: ObservableEmitter<AdService.AdHolder>
) : Consumer<Throwable> {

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
    private val emitter: ObservableEmitter<AdService.AdHolder>,
    private val width: Int,
    private val height: Int,
    private val customFormatAd: NativeCustomFormatAd
) : Consumer<FeedItemStream> {

    /**
     * Takes the first post or video item. Unlike the collection and storyboard consumers, it sets
     * no presentedBy or header image and does not call attachAdHolder; only the item's adHolder
     * back-link is set below.
     */
    override fun accept(feedItemStream: FeedItemStream) {
        val item = feedItemStream.stream?.firstOrNull { it.isPost || it.isVideo }
        if (item != null) {
            item.dfpNativeCustomTemplateAd = customFormatAd
            item.advertiserName = adData.advertiserName
            val authorUrl = adData.authorUrl
            if (authorUrl?.toHttpUrlOrNull() != null) {
                item.authorURL = adData.authorUrl
            } else {
                item.authorUsername = adData.authorUrl
                item.service = "flipboard"
            }
            item.brandSafetyAd = adData.brandSafetyAd
            val availableImage = item.availableImage
            // Fall back to the item's own size when the image has no usable dimensions.
            if (availableImage != null
                && (availableImage.original_width == 0 || availableImage.original_height == 0)
            ) {
                // Both sides are overwritten when either one is 0. For example, an image of 0 by
                // 400 on an item with width 640 and null height becomes 640 by 0.
                availableImage.original_width = item.width ?: 0
                availableImage.original_height = item.height ?: 0
            }
            adHolder.ad.item = item
            adHolder.ad.lineItemId = lineItemId
            adHolder.ad.creativeId = creativeId
            // Only the back-link from item to holder is set here; the item's flintAd is left as it
            // was.
            adHolder.ad.item.adHolder = adHolder
            val fsaAdUnitId = adData.fsaAdUnitId
            if (fsaAdUnitId == null) {
                emitter.onNext(adHolder)
                emitter.onComplete()
                return
            }
            // Same companion flow as for collections: an FSA failure drops the promoted content
            // through onError.
            Observables.applySchedulers(NativeAdHelper.loadCompanionAd(null, fsaAdUnitId, width, height))
                .doOnNext(PromotedContentCompanionConsumer(adHolder, emitter))
                .doOnError(PromotedContentCompanionErrorConsumer(emitter))
                .subscribe(EmptyObserver())
            return
        }
        // Reached when the stream is null or holds neither a post nor a video.
        emitter.onError(IllegalStateException("no content is returned"))
    }
}

internal class PromotedContentCompanionConsumer(
    private val adHolder: AdService.AdHolder,
    private val emitter: ObservableEmitter<AdService.AdHolder>
) : Consumer<AdService.AdHolder> {

    /**
     * Keeps the primary holder as the emitted value and attaches the companion to its ad.
     */
    override fun accept(companionAdHolder: AdService.AdHolder) {
        adHolder.ad.dfp_companion_ad = companionAdHolder
        emitter.onNext(adHolder)
        emitter.onComplete()
    }
}

internal class PromotedContentCompanionErrorConsumer(
    private val emitter: ObservableEmitter<AdService.AdHolder>
) : Consumer<Throwable> {

    /**
     * Logs with the same tag rule as the other loggers, then fails the promoted content.
     */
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
    private val emitter: ObservableEmitter<AdService.AdHolder>
) : Consumer<Throwable> {

    /**
     * Passes a feed stream failure for promoted content to the ad's emitter.
     */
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
    private val emitter: ObservableEmitter<AdService.AdHolder>,
    private val width: Int,
    private val height: Int,
    private val customFormatAd: NativeCustomFormatAd
) : Consumer<FeedItemStream> {

    /**
     * Takes the first section item of the stream; a null stream or no section leads to the error
     * below.
     */
    override fun accept(feedItemStream: FeedItemStream) {
        val item = feedItemStream.stream?.firstOrNull { it.isSection }
        if (item != null) {
            item.dfpNativeCustomTemplateAd = customFormatAd
            item.sponsoredBy = adData.sponsoredBy
            // presentedBy comes straight from the ad's "Presentedby" text asset, not from adData.
            // For example, "Daily" becomes "Presented by Daily", and a missing asset clears the
            // field to null.
            val presentedBy = customFormatAd.getText("Presentedby")?.toString()
            item.presentedBy = if (presentedBy != null) NativeAdHelper.formatPresentedBy(presentedBy) else null
            item.sponsorUrl = adData.sponsorUrl
            // Either logo may be absent, in which case its URL field is set to null.
            item.sponsoredItemLogoImageUrlDarkMode = adData.darkModeLogo?.uri
            item.sponsoredItemLogoImageUrlLightMode = adData.lightModeLogo?.uri
            item.sponsoredByBrand = adData.sponsoredByBrand
            item.sponsoredUrlClickout = adData.sponsoredUrlClickout
            adHolder.ad.item = item
            adHolder.ad.lineItemId = lineItemId
            adHolder.ad.creativeId = creativeId
            // Both links are set here, so the storyboard item can reach its holder and its ad.
            NativeAdHelper.attachAdHolder(adHolder)
            val fsaAdUnitId = adData.fsaAdUnitId
            if (fsaAdUnitId == null) {
                emitter.onNext(adHolder)
                emitter.onComplete()
                return
            }
            // Loads the FSA companion as the other promoted consumers do; a failure drops the
            // storyboard.
            Observables.applySchedulers(NativeAdHelper.loadCompanionAd(null, fsaAdUnitId, width, height))
                .doOnNext(PromotedStoryboardCompanionConsumer(adHolder, emitter))
                .doOnError(PromotedStoryboardCompanionErrorConsumer(emitter))
                .subscribe(EmptyObserver())
            return
        }
        // Reached when the stream is null or has no section item.
        emitter.onError(IllegalStateException("no storyboard is returned"))
    }
}

internal class PromotedStoryboardCompanionConsumer(
    private val adHolder: AdService.AdHolder,
    private val emitter: ObservableEmitter<AdService.AdHolder>
) : Consumer<AdService.AdHolder> {

    /**
     * Puts the companion on the storyboard holder's ad and finishes with the storyboard holder.
     */
    override fun accept(companionAdHolder: AdService.AdHolder) {
        adHolder.ad.dfp_companion_ad = companionAdHolder
        emitter.onNext(adHolder)
        emitter.onComplete()
    }
}

internal class PromotedStoryboardCompanionErrorConsumer(
    private val emitter: ObservableEmitter<AdService.AdHolder>
) : Consumer<Throwable> {

    /**
     * Logs the dropped storyboard and propagates the companion's error.
     */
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
    private val emitter: ObservableEmitter<AdService.AdHolder>
) : Consumer<Throwable> {

    /**
     * Passes a feed stream failure for a promoted storyboard to the ad's emitter.
     */
    override fun accept(throwable: Throwable) {
        emitter.onError(throwable)
    }
}

/**
 * Emits the limit-ad-tracking flag ("1" or "0"), or an empty value when no
 * advertising id is available or the lookup fails.
 */
internal object AdvertisingIdFetcher : Function<Int, ValueSupplier<String?>> {

    /**
     * The input is only the 0 that loadAd starts with and is ignored. The result is wrapped in
     * ValueSupplier because RxJava does not allow null items. getAdvertisingIdInfo blocks, and the
     * Play services library rejects it on the main thread; that exception, like any other, yields
     * an empty value here.
     */
    override fun apply(value: Int): ValueSupplier<String?> {
        return try {
            val advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(FlipboardManager.instance.appContext)
            // With no id the value is empty even when tracking is limited. Otherwise "1" means
            // limited and "0" means not limited.
            if (advertisingIdInfo.id != null) {
                ValueSupplier(if (advertisingIdInfo.isLimitAdTrackingEnabled) "1" else "0")
            } else {
                ValueSupplier(null)
            }
        } catch (ex: Exception) {
            ValueSupplier(null)
        }
    }
}

/**
 * Stores the loaded keys on the holder as a side effect before the map step replaces them.
 */
internal class BrandSafetyKeysConsumer(
    private val adHolder: AdService.AdHolder
) : Consumer<BrandSafetyKeys> {

    override fun accept(brandSafetyKeys: BrandSafetyKeys) {
        adHolder.brandSafetyKeys = brandSafetyKeys
    }
}

internal class BrandSafetyKeysToAdHolder(
    private val adHolder: AdService.AdHolder
) : Function<BrandSafetyKeys, AdService.AdHolder> {

    /**
     * The keys are dropped here because BrandSafetyKeysConsumer has already stored them, and the
     * chain continues with the holder given at construction.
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
) : Function<AdService.AdHolder, ObservableSource<out AdService.AdHolder>> {

    /**
     * The incoming holder is the one emitted by the fetch. When keys are loaded, the constructor's
     * holder is emitted instead, so both must be the same object for the fetched result to pass
     * through.
     */
    override fun apply(holder: AdService.AdHolder): ObservableSource<out AdService.AdHolder> {
        val brandsafety = ad.brandsafety
        // Loading is skipped when brandsafety is null or blank.
        if (brandsafety != null && !brandsafety.isBlank()) {
            // One key fetch per ad; its errors pass on to loadAd's subscriber.
            return BrandSafetyManager.getBrandSafetyKeys(brandsafety)
                .doOnNext(BrandSafetyKeysConsumer(adHolder))
                .map(BrandSafetyKeysToAdHolder(adHolder))
        }
        return Observable.just(holder)
    }
}

/**
 * Records the time spent on TAM targeting and loads the DFP redirect ad with the
 * TAM key values merged into the custom targeting.
 */
internal class TamTargetingMerger(
    private val ad: FlintAd,
    private val startTimeMillis: Long,
    private val adHolder: AdService.AdHolder,
    private val section: Section?,
    private val requiresBrandSafety: Boolean,
    private val width: Int,
    private val height: Int,
    private val keywords: List<String>?,
    private val adSizes: List<DfpAdSize>,
    private val customTargetingKeyValues: Map<String, Any>,
    private val adSlotConfig: AdSlotConfig,
    private val useFallbackAd: Boolean,
    private val fallbackAd: FlintAd?,
    private val useSectionAdUnit: Boolean
) : Function<Map<String, Any>, ObservableSource<out AdService.AdHolder>> {

    /**
     * Runs once per TAM reply, which TamAdCallback turns into an empty map on failure, so the DFP
     * load goes ahead either way.
     */
    override fun apply(tamCustomTargetingKeyValues: Map<String, Any>): ObservableSource<out AdService.AdHolder> {
        // Adds the TAM wait to the ad's loading time. For example, with a start of 1000, a current
        // time of 1250 and an existing 40, loadingTime becomes 290. The start is taken when the
        // merger is built, just before subscription.
        ad.loadingTime = ad.loadingTime + (System.currentTimeMillis() - startTimeMillis)
        // In the map sum the right side wins, so any app targeting key that TAM also returns
        // overrides the TAM value. The fallback ad is passed on only when AdFetchFunction accepted
        // it.
        return NativeAdHelper.loadDfpRedirectAd(
            adHolder,
            section,
            requiresBrandSafety,
            width,
            height,
            keywords,
            adSizes,
            tamCustomTargetingKeyValues + customTargetingKeyValues,
            adSlotConfig.getId(),
            if (useFallbackAd) fallbackAd else null,
            useSectionAdUnit
        )
    }
}

/**
 * Entry points for loading slot ads and the shared Google Ad Manager loading path used by every ad
 * kind here.
 */
object NativeAdHelper {
    private const val NATIVE_FORMAT_ID = "native"
    private const val TAM_SLOT_UUID = "<amazon-tam-slot-uuid>"
    /**
     * Every native load registers all four ids, so fillFromCustomFormatAd can be reached for any
     * of them and routes by id.
     */
    private val customFormatIds =
        listOf(CollectionAdData.FORMAT_ID, ContentAdData.FORMAT_ID, StoryboardAdData.FORMAT_ID, NATIVE_FORMAT_ID)

    /**
     * Loads the ad for one slot: the advertising id lookup, then the load that AdFetchFunction picks, on the
     * app's schedulers.
     */
    fun loadAd(
        ad: FlintAd,
        position: Int,
        fallbackAd: FlintAd?,
        section: Section?,
        adWidth: Int,
        adHeight: Int,
        slotConfig: AdSlotConfig,
        requiresBrandSafety: Boolean,
        sponsored: Boolean,
        canDisplayVideoAd: Boolean,
        requestContext: AdRequestContext?,
        keywords: List<String>?,
        useSectionAdUnit: Boolean,
        amazonTamEnabled: Boolean
    ): Observable<AdHolder> = Observables.applySchedulers(
        Observable.just(0)
            .map(AdvertisingIdFetcher)
            .flatMap(AdFetchFunction(ad, position, fallbackAd, section, adWidth, adHeight, slotConfig, requiresBrandSafety, sponsored, canDisplayVideoAd, requestContext, keywords, useSectionAdUnit, amazonTamEnabled))
    )

    /**
     * The slot's sizes that fit in the given width and height.
     */
    fun getSupportedAdSizes(width: Int, height: Int, slotConfig: AdSlotConfig, requiresBrandSafety: Boolean): List<DfpAdSize> =
        slotConfig.sizes.filter { it.width <= width && it.height <= height }

    /**
     * Width and height are 0 and no format ids are registered, so only the banner handler for
     * adSizes can fill. There is no fallback, so an unfilled request errors.
     */
    fun loadDfpBannerAd(adHolder: AdHolder, section: Section?, requiresBrandSafety: Boolean, keywords: List<String>?, adSizes: List<DfpAdSize>, targeting: Map<String, Any>): Observable<AdHolder> =
        loadDfpAd(adHolder, section, 0, 0, keywords, adSizes, targeting, emptyList(), null)

    /**
     * A null size list becomes empty, which registers no banner handler, so only custom formats
     * can fill, as on the native ADX path.
     */
    fun loadDfpNativeAd(adHolder: AdHolder, section: Section?, requiresBrandSafety: Boolean, width: Int, height: Int, keywords: List<String>?, adSizes: List<DfpAdSize>?, targeting: Map<String, Any>, useSectionAdUnit: Boolean, fallbackAd: FlintAd?): Observable<AdHolder> =
        loadDfpAd(adHolder, section, width, height, keywords, adSizes.orEmpty(), targeting, customFormatIds, fallbackAd)

    /**
     * Loads through the native path with the slot's sizes, so a redirect can fill as a custom
     * format or as a banner of those sizes.
     */
    fun loadDfpRedirectAd(adHolder: AdHolder, section: Section?, requiresBrandSafety: Boolean, width: Int, height: Int, keywords: List<String>?, adSizes: List<DfpAdSize>, targeting: Map<String, Any>, slotId: String, fallbackAd: FlintAd?, useSectionAdUnit: Boolean): Observable<AdHolder> =
        loadDfpNativeAd(adHolder, section, requiresBrandSafety, width, height, keywords, adSizes, targeting, useSectionAdUnit, fallbackAd)

    /**
     * The FSA companion ad on the given unit, as a holder of its own.
     */
    fun loadCompanionAd(section: Section?, unitId: String, width: Int, height: Int): Observable<AdHolder> {
        // A new ad whose item carries the FSA unit id, which loadDfpAd prefers over any section
        // unit.
        val companion = FlintAd(item = FeedItem().apply { dfp_unit_id = unitId })
        // The companion asks only for its exact width by height, has no targeting or keywords, and
        // has no fallback, so an unfilled request errors.
        return loadDfpNativeAd(AdHolder(companion), section, false, width, height, null, listOf(DfpAdSize(width, height)), emptyMap(), false, null)
    }

    /**
     * The Amazon TAM request for the standard 300x250 size, answered through [TamAdCallback].
     */
    fun fetchAmazonTargeting(): Observable<Map<String, Any>> = Observable.create { emitter ->
        DTBAdRequest().apply { setSizes(DTBAdSize(300, 250, TAM_SLOT_UUID)) }.loadAd(TamAdCallback(emitter))
    }

    /**
     * Links the holder's item to the holder and its ad.
     */
    fun attachAdHolder(adHolder: AdHolder) {
        // Both links are needed: code reading the item can reach the holder and the ad. Every emit
        // in this file that goes through emitAdHolder sets them.
        adHolder.ad.item.adHolder = adHolder
        adHolder.ad.item.flintAd = adHolder.ad
    }

    /**
     * For example, "Daily" gives "Presented by Daily".
     */
    fun formatPresentedBy(presentedBy: String): String = "Presented by $presentedBy"

    /**
     * Asks the ad server for the item's DFP unit, else the section's: a custom-format ad of one of [formatIds], or a
     * banner of one of [adSizes]. With no fill the fallback ad is emitted when one is given, else an error.
     */
    private fun loadDfpAd(adHolder: AdHolder, section: Section?, width: Int, height: Int, keywords: List<String>?, adSizes: List<DfpAdSize>, targeting: Map<String, Any>, formatIds: List<String>, fallbackAd: FlintAd?): Observable<AdHolder> =
        Observable.create { emitter ->
            val unitId = adHolder.ad.item.dfp_unit_id ?: section?.let { AdUtils.getAdUnit(it) }?.unit_id
            // The item's own unit wins over the section's. If neither exists, checkNotNull throws
            // inside Observable.create, and RxJava delivers that as onError.
            val loader = AdLoader.Builder(FlipboardManager.instance.appContext, checkNotNull(unitId) { "no ad unit" })
            // Each format id gets the same handler, which routes by the ad's own format id.
            formatIds.forEach { loader.forCustomFormatAd(it) { customFormatAd -> fillFromCustomFormatAd(adHolder, customFormatAd, emitter, width, height) } }
            if (adSizes.isNotEmpty()) {
                // A banner fill stores the AdManagerAdView on the item and completes with the same
                // holder.
                loader.forAdManagerAdView({ adView ->
                    adHolder.ad.item.dfpAdView = adView
                    emitAdHolder(adHolder, emitter)
                }, *adSizes.map { AdSize(it.width, it.height) }.toTypedArray())
            }
            val request = AdManagerAdRequest.Builder()
            keywords?.forEach { request.addKeyword(it) }
            // List values become one string per element and any other value becomes a one-element
            // list. For example, "pos" to 3 gives ["3"] and "kw" to listOf("a", 1) gives ["a",
            // "1"].
            targeting.forEach { (key, value) -> request.addCustomTargeting(key, (value as? List<*>)?.map { "$it" } ?: listOf("$value")) }
            loader.withAdListener(object : AdListener() {
                // With a fallback, a new holder for the fallback ad is attached and emitted in
                // place of the requested one; otherwise the LoadAdError message goes into the
                // error.
                override fun onAdFailedToLoad(error: LoadAdError) {
                    if (fallbackAd != null) {
                        emitAdHolder(AdHolder(fallbackAd), emitter)
                    } else {
                        emitter.onError(IllegalStateException("DFP ad failed to load: ${error.message}"))
                    }
                }
            }).build().loadAd(request.build())
        }

    /**
     * A promoted collection, content or storyboard fills the holder from the stream it promotes; any other
     * custom-format ad fills the holder's item as it is.
     */
    private fun fillFromCustomFormatAd(adHolder: AdHolder, ad: NativeCustomFormatAd, emitter: ObservableEmitter<AdHolder>, width: Int, height: Int) {
        // Both ids are read from text assets and stay null when the ad lacks them.
        val lineItemId = ad.getText("LineItemId")?.toString()
        val creativeId = ad.getText("CreativeId")?.toString()
        val service = FlipboardManager.instance.getNetworkClient().getService()
        // The three promoted formats fetch the feed named by feedId, and their stream consumers
        // finish the emitter later; this call returns before that.
        when (ad.customFormatId) {
            CollectionAdData.FORMAT_ID -> CollectionAdData(ad).let {
                Observables.applySchedulers(service.getFeedStream(it.feedId))
                    .doOnNext(PromotedCollectionStreamConsumer(adHolder, lineItemId, creativeId, it, emitter, width, height, ad))
                    .doOnError(PromotedCollectionErrorConsumer(emitter))
                    .subscribe(EmptyObserver())
            }
            ContentAdData.FORMAT_ID -> ContentAdData(ad).let {
                Observables.applySchedulers(service.getFeedStream(it.feedId))
                    .doOnNext(PromotedContentStreamConsumer(adHolder, lineItemId, creativeId, it, emitter, width, height, ad))
                    .doOnError(PromotedContentErrorConsumer(emitter))
                    .subscribe(EmptyObserver())
            }
            StoryboardAdData.FORMAT_ID -> StoryboardAdData(ad).let {
                Observables.applySchedulers(service.getFeedStream(it.feedId))
                    .doOnNext(PromotedStoryboardStreamConsumer(adHolder, lineItemId, creativeId, it, emitter, width, height, ad))
                    .doOnError(PromotedStoryboardErrorConsumer(emitter))
                    .subscribe(EmptyObserver())
            }
            else -> {
                // Any other format, including the plain native one, is kept on the item and
                // emitted at once.
                adHolder.ad.item.dfpNativeCustomTemplateAd = ad
                emitAdHolder(adHolder, emitter)
            }
        }
    }

    /**
     * Links the holder, emits it and completes. Each fill in loadDfpAd that is not a promoted
     * format ends here.
     */
    private fun emitAdHolder(adHolder: AdHolder, emitter: ObservableEmitter<AdHolder>) {
        attachAdHolder(adHolder)
        emitter.onNext(adHolder)
        emitter.onComplete()
    }

    /**
     * Runs once per loadAd with the advertising-id lookup's value, builds the targeting and picks
     * the fetch for the ad's type.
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
    ) : Function<ValueSupplier<String?>, ObservableSource<out AdHolder>> {

        override fun apply(isLimitAdTrackingEnabled: ValueSupplier<String?>): ObservableSource<out AdHolder> {

            val logTag = AdService.log
            if (logTag.isEnabled) {
                Log.d(
                    if (logTag == LogTag.defaultLog) LogTag.appTag() else LogTag.appTag() + ": " + logTag.name,
                    "Ad position: $position, ad type: ${ad.ad_type}, ad item type: ${ad.item?.type} "
                )
            }

            // Positions are set on both ads before targeting, since targeting also receives the
            // fallback ad.
            ad.setPosition(position)
            fallbackAd?.setPosition(position)

            val adHolder = AdService.AdHolder(ad)
            // The section's unit is used for targeting and, on the redirect path, as a possible
            // unit for the request.
            val unit = if (section != null) AdUtils.getAdUnit(section) else null

            // Only the slot sizes that fit adWidth by adHeight are kept. The TAM check below
            // depends on 300x250 surviving this filter.
            val adSizes = NativeAdHelper.getSupportedAdSizes(adWidth, adHeight, slotConfig, requiresBrandSafety)

            // The flag from AdvertisingIdFetcher may be null, which reaches the targeting as null.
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
            // For example, a fallback with an flcpm that is not VAST is used; a VAST fallback is
            // used only when video ads are enabled, AmpManager is active and the slot may show
            // video. A fallback without an flcpm is never used.
            val useFallbackAd = fallbackAd?.flcpm != null && (!fallbackAd.isVast() || willSecondLookVideoAdPlay)

            // The branches are tried in order and the first match wins, so a native ADX item never
            // reaches the redirect branch.
            val fetch = when {
                // A standard MRAID ADX ad loads as a banner of the supported sizes.
                ad.ad_type == "standard" && ad.item.isMraidAdx() -> {
                    NativeAdHelper.loadDfpBannerAd(adHolder, section, requiresBrandSafety, keywords, adSizes, targeting)
                }

                // A native ADX ad loads only as a custom format, with no sizes and no fallback.
                ad.ad_type == "native" && ad.item.isNativeAdx() -> {
                    NativeAdHelper.loadDfpNativeAd(adHolder, section, requiresBrandSafety, adWidth, adHeight, keywords, null, targeting, false, null)
                }

                // A redirect needs a unit from the section or from the item, otherwise it falls
                // through to the later branches.
                ad.ad_type == "native" && (ad.item?.isDfpRedirect() == true) && (unit != null || ad.item.dfp_unit_id != null) -> {
                    // The section's unit replaces the item's unit only when useSectionAdUnit is
                    // set and a section unit exists.
                    if (useSectionAdUnit && unit != null) {
                        // Use the section's ad unit id
                        adHolder.ad.item.dfp_unit_id = unit.unit_id
                    }

                    // Checked after the override so that the block applies to the unit that will
                    // actually be requested.
                    val isAmazonBlocked = AdUtils.isAmazonBlocked(adHolder.ad.item.dfp_unit_id)

                    // TAM targeting only uses standard mrec ad size 300x250
                    val tamAdSize = if (amazonTamEnabled && !isAmazonBlocked) adSizes.find { it.width == 300 && it.height == 250 } else null

                    // For example, slot sizes 300x250 and 320x50 in a 300 by 250 slot keep
                    // 300x250, so TAM runs first. In a 280-wide slot 300x250 is filtered out and
                    // the redirect loads directly.
                    if (tamAdSize != null) {
                        Observables.applySchedulers(NativeAdHelper.fetchAmazonTargeting())
                            .flatMap(TamTargetingMerger(ad, System.currentTimeMillis(), adHolder, section, requiresBrandSafety, adWidth, adHeight, keywords, adSizes, targeting, slotConfig, useFallbackAd, fallbackAd, useSectionAdUnit))
                    } else {
                        NativeAdHelper.loadDfpRedirectAd(adHolder, section, requiresBrandSafety, adWidth, adHeight, keywords, adSizes, targeting, slotConfig.getId(), if (useFallbackAd) fallbackAd else null, useSectionAdUnit)
                    }
                }

                // A valid ad that is not a third-party network ad needs no request and is emitted
                // as it is.
                ad.isValid() && !ad.isThirdPartyNetworkAd() -> {
                    // A VAST ad is refused outright when the slot may not show video.
                    if (ad.isVast() && !canDisplayVideoAd) {
                        Observable.error(IllegalArgumentException("Can't place a vast video ad because not enough time has past since last video ad watched time or not in first ad slot"))
                    } else {
                        NativeAdHelper.attachAdHolder(adHolder)
                        Observable.just(adHolder)
                    }
                }

                else -> {
                    // Any other ad fails the load, naming its ad_type.
                    Observable.error(IllegalArgumentException("Unknown ad type: ${ad.ad_type}"))
                }
            }

            // Brand safety keys are loaded after any successful fetch; an error from the fetch
            // skips this step.
            return fetch.flatMap(BrandSafetyLoader(ad, adHolder))

        }
    }

    /**
     * Turns the TAM callback into one value of custom targeting for TamTargetingMerger.
     */
    class TamAdCallback(private val emitter: ObservableEmitter<Map<String, Any>>) : DTBAdCallback {
        override fun onFailure(adError: AdError) {
            val logTag = AdService.log
            if (logTag.isEnabled) {
                Log.d(
                    if (logTag == LogTag.defaultLog) LogTag.appTag() else LogTag.appTag() + ": " + logTag.name,
                    "Amazon TAM request failed, error: ${adError.message}"
                )
            }

            // A TAM failure is logged and becomes an empty map, so the DFP request still goes out
            // without TAM keys.
            emitter.onNext(emptyMap())
            emitter.onComplete()
        }

        override fun onSuccess(adResponse: DTBAdResponse) {
            // The response's display request custom parameters are the key values that get merged
            // into the DFP targeting.
            val customTargeting = adResponse.defaultDisplayAdsRequestCustomParams

            val logTag = AdService.log
            if (logTag.isEnabled) {
                Log.d(
                    if (logTag == LogTag.defaultLog) LogTag.appTag() else LogTag.appTag() + ": " + logTag.name,
                    "Amazon TAM request loaded, custom parameters: ${customTargeting.entries.joinToString { "${it.key}=${it.value}" }}"
                )
            }

            // The emitter gets one map and completes, so flatMap in AdFetchFunction starts exactly
            // one DFP load.
            emitter.onNext(customTargeting)
            emitter.onComplete()
        }
    }
}
