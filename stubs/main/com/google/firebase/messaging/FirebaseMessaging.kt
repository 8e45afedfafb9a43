// Stand-in for Firebase Cloud Messaging's client (its tokens and topics need Google Play services
// and Firebase's servers, which these machines lack). The token is made when first asked; the
// subscribed topics are kept in `topics`, where a run can read them.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import java.util.Collections
import java.util.UUID

class FirebaseMessaging private constructor() {
    private val tokenValue by lazy { UUID.randomUUID().toString() }
    val topics: MutableSet<String> = Collections.synchronizedSet(LinkedHashSet())

    val token: Task<String>
        get() = Task(tokenValue)

    fun subscribeToTopic(topic: String): Task<Void?> {
        topics.add(topic)
        return Task(null)
    }

    companion object {
        private val shared by lazy { FirebaseMessaging() }

        @JvmStatic
        fun getInstance(): FirebaseMessaging = shared
    }
}
