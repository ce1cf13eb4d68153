/*
 * Holds the ads log and AdHolder, which pairs an ad with its brand-safety keys.
 */
package flipboard.service

import flipboard.model.BrandSafetyKeys
import flipboard.model.FlintAd
import flipboard.util.LogTag

object AdService {
    val log = LogTag("ads")

    class AdHolder(val ad: FlintAd) {
        var brandSafetyKeys: BrandSafetyKeys? = null
    }
}
