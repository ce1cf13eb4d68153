package flipboard.service

import Sc.l_2
import flipboard.model.BrandSafetyKeys

object BrandSafetyManager {
    /**
     * The keys that an ad's brandsafety value names: a comma-separated keyword list.
     */
    fun getBrandSafetyKeys(brandsafety: String): l_2<BrandSafetyKeys> =
        l_2.Z(BrandSafetyKeys(brandsafety.split(',').map { it.trim() }.filter { it.isNotEmpty() }))
}
