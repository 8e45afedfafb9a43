// Stand-in for Firebase's RemoteMessage: a message's data payload and optional notification
// payload, only the members the app reads.
package com.google.firebase.messaging

class RemoteMessage(
    val data: Map<String, String> = emptyMap(),
    val notification: Notification? = null,
) {
    class Notification(val title: String?, val body: String?)
}
