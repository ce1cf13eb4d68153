package flipboard.model

/**
 * The keywords that an ad must not be shown beside.
 */
class BrandSafetyKeys(val keywords: List<String>)
