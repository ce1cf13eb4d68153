/*
 * Fetches the push token asynchronously through Firebase Messaging. The callback runs once the
 * task completes, and task.result is read only on success, because reading it after a failure
 * would throw.
 */
package push

import com.google.firebase.messaging.FirebaseMessaging

object PushTokens {
    /**
     * Asks the push service for this device's token; the callback gets null when there is none.
     */
    fun fetchToken(callback: (String?) -> Unit) {
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            callback(if (task.isSuccessful) task.result else null)
        }
    }
}
