package adsupport

/**
 * Key-values of the screen that asks for the ad, added to its targeting.
 */
class AdRequestContext(val keyValues: Map<String, String>)
