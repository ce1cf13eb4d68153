/*
 * Reads the assets of three custom-format native ads into plain fields, one class per format, each
 * with a FORMAT_ID naming its format. Every field is read once, at construction, by a fixed asset
 * name. A missing text asset leaves its field null.
 */
package adtemplates

import com.google.android.gms.ads.nativead.NativeCustomFormatAd

/**
 * The assets of the promoted custom-format ads; feedId names the stream that the ad promotes.
 */
class CollectionAdData(ad: NativeCustomFormatAd) {
    /**
     * The safe call keeps a missing asset null, and toString turns present text into a plain
     * String.
     */
    val feedId = ad.getText("FeedId")?.toString()
    val advertiserName = ad.getText("Advertiser")?.toString()
    val presentedBy = ad.getText("Presentedby")?.toString()
    val authorUrl = ad.getText("AuthorUrl")?.toString()
    val brandSafetyAd = ad.getText("Brandsafety")?.toString()
    /**
     * The image asset is kept as the ad's image object rather than turned into a URL.
     */
    val headerImage = ad.getImage("HeaderImage")
    val fsaAdUnitId = ad.getText("FsaAdUnitId")?.toString()

    companion object {
        const val FORMAT_ID = "promoted_collection"
    }
}

/**
 * Uses the same asset names as CollectionAdData, but has no presenter and no header image.
 */
class ContentAdData(ad: NativeCustomFormatAd) {
    val feedId = ad.getText("FeedId")?.toString()
    val advertiserName = ad.getText("Advertiser")?.toString()
    val authorUrl = ad.getText("AuthorUrl")?.toString()
    val brandSafetyAd = ad.getText("Brandsafety")?.toString()
    val fsaAdUnitId = ad.getText("FsaAdUnitId")?.toString()

    companion object {
        const val FORMAT_ID = "promoted_content"
    }
}

class StoryboardAdData(ad: NativeCustomFormatAd) {
    val feedId = ad.getText("FeedId")?.toString()
    val sponsoredBy = ad.getText("Sponsoredby")?.toString()
    val sponsorUrl = ad.getText("SponsorUrl")?.toString()
    val darkModeLogo = ad.getImage("DarkModeLogo")
    val lightModeLogo = ad.getImage("LightModeLogo")
    val sponsoredByBrand = ad.getText("SponsoredbyBrand")?.toString()
    val sponsoredUrlClickout = ad.getText("SponsoredUrlClickout")?.toString()
    val fsaAdUnitId = ad.getText("FsaAdUnitId")?.toString()

    companion object {
        const val FORMAT_ID = "promoted_storyboard"
    }
}
