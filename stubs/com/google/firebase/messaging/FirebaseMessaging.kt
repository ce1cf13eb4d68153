// Stand-in for the push service's token API: no push server is reached; it hands out this install's token,
// made once and kept.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import java.util.UUID

class FirebaseMessaging private constructor() {
    val token: Task<String>
        get() = Task(installToken, null)

    companion object {
        private val installToken = UUID.randomUUID().toString()
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance() = instance
    }
}
