package flipboard.service

/**
 * A section of content; [adUnitId] is the ad unit its ads load from, when it has its own.
 */
class Section(val remoteId: String, val adUnitId: String? = null)
