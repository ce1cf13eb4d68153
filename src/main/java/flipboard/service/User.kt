/*
 * A user's uid and per-service accounts. The account map is public and mutable, and an unknown
 * service gives null.
 */
package flipboard.service

/**
 * The user; the uid "0" is a logged-out user.
 */
class User(var uid: String) {
    class Account(val email: String?, val name: String?)

    /** The user's accounts by service. */
    val accounts = mutableMapOf<String, Account>()

    fun isLoggedOut(): Boolean = uid == "0"

    fun getAccount(service: String): Account? = accounts[service]
}
