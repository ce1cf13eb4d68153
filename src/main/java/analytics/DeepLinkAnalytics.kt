/*
 * Holds the four values of the deep link that opened the app in process-wide state. Any code can
 * read them, but they change only through the setters, and passing null clears a value.
 */
package analytics

/**
 * The values of the deep link that brought the user in.
 */
object DeepLinkAnalytics {
    var navFrom: String? = null
        private set
    var sectionId: String? = null
        private set
    var url: String? = null
        private set
    var referUrl: String? = null
        private set

    fun setNavFrom(navFrom: String?) {
        this.navFrom = navFrom
    }

    fun setSectionId(sectionId: String?) {
        this.sectionId = sectionId
    }

    fun setUrl(url: String?) {
        this.url = url
    }

    fun setReferUrl(referUrl: String?) {
        this.referUrl = referUrl
    }
}
