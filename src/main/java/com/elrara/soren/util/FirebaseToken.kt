/*
 * Gets the Firebase Cloud Messaging token synchronously and wraps it in a one-field JSON object.
 */
package com.elrara.soren.util

import android.content.Context
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import org.json.JSONObject

object FirebaseToken {
    /**
     * Blocks until the messaging token is known and returns it as {"e": token}.
     */
    fun fetchTokenJson(context: Context): String {
        // Tasks.await throws on the main thread, and also when the token task fails, so callers
        // need a worker thread and a catch.
        val token = Tasks.await(FirebaseMessaging.getInstance().token)
        return JSONObject().put("e", token).toString()
    }
}
