/*
 * Drives NativeAdHelper.loadAd through each kind of ad it handles, with the ad libraries answering
 * from what each test placed instead of from servers. Banners and custom-format ads are placed on
 * ad units, Amazon bids are set in DTBAdRequest.answer and feeds are seeded into the in-memory
 * content server. Each test loads through one helper and then checks three things: which feed item
 * the emitted holder points at, the links between holder and item, and the targeting recorded in
 * AdLoader.requests. Failures are checked by error type or message.
 */
package ads

import adconfig.AdSlotConfig
import adsupport.AdRequestContext
import adsupport.AdUtils
import android.net.Uri
import com.amazon.device.ads.DTBAdRequest
import com.amazon.device.ads.DTBAdResponse
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeCustomFormatAd
import contentserver.InMemoryContentServer
import flipboard.model.DfpAdSize
import flipboard.model.FeedItem
import flipboard.model.FeedItemStream
import flipboard.model.FlintAd
import flipboard.model.Image
import flipboard.service.FlipboardManager
import flipboard.service.Section
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NativeAdHelperTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The network client's service is the in-memory content server here, so tests can seed feeds
     * into its streams; the cast throws if another service is configured.
     */
    private val server = FlipboardManager.instance.getNetworkClient().getService() as InMemoryContentServer
    private val slot = AdSlotConfig("slot-1", listOf(DfpAdSize(300, 250), DfpAdSize(728, 90)))

    /**
     * These values are static and shared, so each test starts with no Amazon bid, no blocked ad
     * units and no advertising id with tracking not limited; a value set in one test would
     * otherwise carry into the next.
     */
    @Before
    fun noBidsNoId() {
        DTBAdRequest.answer = null
        AdUtils.amazonBlockedAdUnitIds = emptySet()
        AdvertisingIdClient.info = AdvertisingIdClient.Info(null, false)
    }

    /**
     * The item type (mraid_adx, native_adx or dfp_redirect here) picks how loadAd fills the ad,
     * and unitId is the ad unit it asks, or null for none.
     */
    private fun dfpAd(type: String, itemType: String, unitId: String?) =
        FlintAd(type, FeedItem(type = itemType).apply { dfp_unit_id = unitId })

    /**
     * Every call passes the same fixed values, among them 2, which requests carry as pos, the home
     * page context and the news keyword; only what tests vary is a parameter. Waiting runs the
     * main looper until the stream ends.
     */
    private fun load(
        ad: FlintAd,
        fallbackAd: FlintAd? = null,
        section: Section? = null,
        canDisplayVideoAd: Boolean = true,
        useSectionAdUnit: Boolean = false,
        amazonTamEnabled: Boolean = false
    ) = NativeAdHelper.loadAd(
        ad, 2, fallbackAd, section, 320, 480, slot, true, false, canDisplayVideoAd,
        AdRequestContext(mapOf("page" to "home")), listOf("news"), useSectionAdUnit, amazonTamEnabled
    ).await()

    /**
     * Targeting of the last request made to that unit; getValue throws if the unit was never
     * asked.
     */
    private fun targeting(unitId: String) = AdLoader.requests.getValue(unitId).customTargeting

    @Test
    fun mraidBannerFillsTheItemAndLoadsBrandSafetyKeys() {
        val view = AdManagerAdView(app, AdSize(300, 250))
        AdLoader.placeAd("u-banner", view)
        val ad = dfpAd("standard", "mraid_adx", "u-banner").apply { brandsafety = "war, crash" }

        // single() throws unless exactly one holder was emitted.
        val holder = load(ad).values().single()

        assertSame(view, holder.ad.item.dfpAdView)
        assertSame(holder, holder.ad.item.adHolder)
        // The brandsafety string is split at commas and trimmed: "war, crash" gives war and crash.
        assertEquals(listOf("war", "crash"), holder.brandSafetyKeys?.keywords)
        // The position argument 2 reaches the request as the pos value, and the keyword list as
        // its keywords.
        assertEquals(listOf("2"), targeting("u-banner")["pos"])
        assertEquals(setOf("news"), AdLoader.requests.getValue("u-banner").keywords)
    }

    @Test
    fun adxNativeFillsTheItemWithTheTrackingFlag() {
        val customAd = NativeCustomFormatAd("native", mapOf("Headline" to "Hi"))
        AdLoader.placeAd("u-native", customAd)
        // An id with limited tracking turned on, which makes the request carry lat = 1.
        AdvertisingIdClient.info = AdvertisingIdClient.Info("ad-id", true)

        val holder = load(dfpAd("native", "native_adx", "u-native")).values().single()

        assertSame(customAd, holder.ad.item.dfpNativeCustomTemplateAd)
        // No brandsafety string was set, so the holder has no brand-safety keys.
        assertNull(holder.brandSafetyKeys)
        assertEquals(listOf("1"), targeting("u-native")["lat"])
        // The request context's page entry is copied into the targeting.
        assertEquals(listOf("home"), targeting("u-native")["page"])
    }

    @Test
    fun redirectLoadsFromTheSectionUnitOrFallsBack() {
        val section = Section("sec", adUnitId = "u-section")
        AdLoader.placeAd("u-section", AdManagerAdView(app, AdSize(300, 250)))
        // With useSectionAdUnit the request goes to the section's unit u-section, not to the
        // item's u-item, which has nothing placed. With no item unit at all, the section unit is
        // used even without the flag.
        load(dfpAd("native", "dfp_redirect", "u-item"), section = section, useSectionAdUnit = true).assertValueCount(1)
        load(dfpAd("native", "dfp_redirect", null), section = section).assertValueCount(1)

        // Nothing is placed on u-empty, so the request fails with no fill and the fallback ad is
        // returned in place of the redirect; its flcpm 1.5 was already sent as targeting with that
        // request.
        val fallback = FlintAd("native", FeedItem("fb", "post")).apply { flcpm = "1.5" }
        val holder = load(dfpAd("native", "dfp_redirect", "u-empty"), fallback).values().single()
        assertSame(fallback, holder.ad)
        assertSame(holder, fallback.item.adHolder)
        assertEquals(listOf("1.5"), targeting("u-empty")["flcpm"])

        // A fallback with VAST markup is video, so with canDisplayVideoAd false the load fails
        // with IllegalStateException instead of using it.
        val videoFallback = FlintAd("native", FeedItem("fb", "post")).apply { flcpm = "1.5"; vast = "<VAST/>" }
        load(dfpAd("native", "dfp_redirect", "u-empty"), videoFallback, canDisplayVideoAd = false)
            .assertError(IllegalStateException::class.java)
        // With neither an item unit nor a section there is nothing to request, and the error names
        // the ad's type.
        load(dfpAd("native", "dfp_redirect", null)).assertError { it.message == "Unknown ad type: native" }
    }

    @Test
    fun amazonTargetingJoinsTheRedirectWhenOnAndNotBlocked() {
        AdLoader.placeAd("u-tam", AdManagerAdView(app, AdSize(300, 250)))
        // The bid's params join the redirect's targeting only when TAM is on for the load and the
        // unit is not in the blocked set.
        DTBAdRequest.answer = DTBAdResponse(mapOf("amzn_b" to listOf("bid-1")))

        load(dfpAd("native", "dfp_redirect", "u-tam"), amazonTamEnabled = true).assertValueCount(1)
        assertEquals(listOf("bid-1"), targeting("u-tam")["amzn_b"])

        // With TAM off, the new request replaces the recorded one and carries no bid.
        load(dfpAd("native", "dfp_redirect", "u-tam")).assertValueCount(1)
        assertNull(targeting("u-tam")["amzn_b"])

        AdUtils.amazonBlockedAdUnitIds = setOf("u-tam")
        // Blocking the unit keeps the bid out even with TAM on.
        load(dfpAd("native", "dfp_redirect", "u-tam"), amazonTamEnabled = true).assertValueCount(1)
        assertNull(targeting("u-tam")["amzn_b"])
    }

    @Test
    fun firstPartyAdIsPlacedUnlessItIsVideoThatCannotShow() {
        // A first-party post with no unit comes back as the same ad object and is set as its
        // item's flintAd.
        val ad = FlintAd("native", FeedItem("p1", "post"))
        val holder = load(ad).values().single()
        assertSame(ad, holder.ad)
        assertSame(ad, ad.item.flintAd)

        val video = FlintAd("native", FeedItem("v1", "video")).apply { vast = "<VAST/>" }
        // Video that cannot be shown fails here with IllegalArgumentException, unlike the redirect
        // fallback's IllegalStateException.
        load(video, canDisplayVideoAd = false).assertError(IllegalArgumentException::class.java)
        load(FlintAd("popup")).assertError { it.message == "Unknown ad type: popup" }
    }

    @Test
    fun promotedCollectionFillsFromItsStreamThenItsCompanion() {
        val header = NativeAd.Image(Uri.parse("https://img.example/header.png"))
        // FeedId names the feed to fetch and FsaAdUnitId the unit asked for the companion banner;
        // the other assets are copied onto the chosen item and ad.
        val texts = mapOf(
            "FeedId" to "feed-c", "Advertiser" to "Acme", "AuthorUrl" to "https://acme.example/about",
            "LineItemId" to "li-1", "CreativeId" to "cr-1", "FsaAdUnitId" to "u-fsa"
        )
        AdLoader.placeAd("u-collection", NativeCustomFormatAd("promoted_collection", texts, mapOf("HeaderImage" to header)))
        // The stream starts with a post, so the group is picked by its type; its remoteid becomes
        // the ad's franchise id.
        val group = FeedItem("g", "group").apply { remoteid = "franchise-1"; items = listOf(FeedItem("g1", "post")) }
        server.streams["feed-c"] = FeedItemStream(listOf(FeedItem("p", "post"), group))
        val companion = AdManagerAdView(app, AdSize(320, 480))
        AdLoader.placeAd("u-fsa", companion)

        val holder = load(dfpAd("native", "native_adx", "u-collection")).values().single()

        // The holder points at the group item taken from the feed, with the assets set on it.
        assertSame(group, holder.ad.item)
        assertSame(holder, group.adHolder)
        assertEquals("Acme", group.advertiserName)
        assertEquals("https://acme.example/about", group.authorURL)
        // The HeaderImage asset's uri becomes the group's large header image URL.
        assertEquals("https://img.example/header.png", group.groupRenderHints?.headerImage?.largeURL)
        assertEquals(listOf("li-1", "cr-1", "franchise-1"), listOf(holder.ad.lineItemId, holder.ad.creativeId, holder.ad.franchiseId))
        assertSame(companion, holder.ad.dfp_companion_ad?.ad?.item?.dfpAdView)

        // Three failures in turn: a companion unit that answers with no banner gives
        // IllegalStateException, a feed without a group fails with a message, and an unseeded feed
        // gives NoSuchElementException.
        AdLoader.placeAd("u-fsa", NativeCustomFormatAd("other", emptyMap()))
        load(dfpAd("native", "native_adx", "u-collection")).assertError(IllegalStateException::class.java)
        server.streams["feed-c"] = FeedItemStream(listOf(FeedItem("p", "post")))
        load(dfpAd("native", "native_adx", "u-collection")).assertError { it.message == "no collection is returned" }
        server.streams.clear()
        load(dfpAd("native", "native_adx", "u-collection")).assertError(NoSuchElementException::class.java)
    }

    @Test
    fun promotedContentTakesTheFirstPostOrVideo() {
        AdLoader.placeAd("u-content", NativeCustomFormatAd("promoted_content", mapOf("FeedId" to "feed-v", "AuthorUrl" to "acme")))
        val video = FeedItem("v", "video").apply {
            width = 640
            // The video's width 640 becomes its image's original width, while the height stays 0.
            availableImage = Image(null, null, "https://img.example/v.png", null, null, null, 0, 0, null, null, null, false)
        }
        // A section comes first, so the video is chosen as the first post or video in the stream.
        server.streams["feed-v"] = FeedItemStream(listOf(FeedItem("s", "section"), video))

        val holder = load(dfpAd("native", "native_adx", "u-content")).values().single()

        assertSame(video, holder.ad.item)
        assertSame(holder, video.adHolder)
        // The AuthorUrl asset lands in authorUsername, not in authorURL, which stays null; service
        // gets a fixed value.
        assertEquals(listOf("acme", "flipboard", null), listOf(video.authorUsername, video.service, video.authorURL))
        assertEquals(listOf(640, 0), listOf(video.availableImage?.original_width, video.availableImage?.original_height))
    }

    @Test
    fun promotedStoryboardTakesTheFirstSection() {
        val logo = NativeAd.Image(Uri.parse("https://img.example/dark.png"))
        // Presentedby gets a prefix, Acme giving "Presented by Acme", Sponsoredby is copied as is,
        // and the DarkModeLogo uri becomes the dark-mode logo URL.
        val texts = mapOf("FeedId" to "feed-s", "Presentedby" to "Acme", "Sponsoredby" to "Acme Inc")
        AdLoader.placeAd("u-story", NativeCustomFormatAd("promoted_storyboard", texts, mapOf("DarkModeLogo" to logo)))
        val section = FeedItem("s", "section")
        // A post comes first, so the section is chosen as the first item of its type.
        server.streams["feed-s"] = FeedItemStream(listOf(FeedItem("p", "post"), section))

        val holder = load(dfpAd("native", "native_adx", "u-story")).values().single()

        assertSame(section, holder.ad.item)
        assertEquals("Presented by Acme", section.presentedBy)
        assertEquals("Acme Inc", section.sponsoredBy)
        assertEquals(logo.uri, section.sponsoredItemLogoImageUrlDarkMode)
        assertSame(holder, section.adHolder)
    }

    @Test
    fun amazonAnswerBecomesTargetingAndFailureNone() {
        // The bid's params become the targeting map unchanged; with no answer the request fails
        // and an empty map is emitted instead of an error.
        DTBAdRequest.answer = DTBAdResponse(mapOf("amzn_b" to listOf("bid-1"), "amznslots" to listOf("s1")))
        NativeAdHelper.fetchAmazonTargeting().await().assertValue(mapOf("amzn_b" to listOf("bid-1"), "amznslots" to listOf("s1")))

        DTBAdRequest.answer = null
        NativeAdHelper.fetchAmazonTargeting().await().assertValue(emptyMap())
    }
}
