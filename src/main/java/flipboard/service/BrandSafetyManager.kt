/*
 * Parses a brandsafety string into keys at once. For example, " storm, ,war" gives ["storm",
 * "war"], with blank entries dropped.
 */
package flipboard.service

import flipboard.model.BrandSafetyKeys
import io.reactivex.rxjava3.core.Observable

object BrandSafetyManager {
    /**
     * The keys that an ad's brandsafety value names: a comma-separated keyword list.
     */
    fun getBrandSafetyKeys(brandsafety: String): Observable<BrandSafetyKeys> =
        Observable.just(BrandSafetyKeys(brandsafety.split(',').map { it.trim() }.filter { it.isNotEmpty() }))
}
