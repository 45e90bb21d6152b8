/*
 * Sends app-internal broadcasts on three actions: to the service, to the UI and to the test
 * service. Each carries an int message code under "key" and a Serializable payload under
 * "content". MainViewModel listens on the UI and test actions and reads these extras.
 */
package com.elrara.soren.util

import android.content.Context
import android.content.Intent
import java.io.Serializable

/**
 * Package-local broadcasts with the extras "key" and "content".
 */
object MessageUtil {
    const val ACTION_SERVICE = "com.elrara.soren.action.service"
    const val ACTION_ACTIVITY = "com.elrara.soren.action.activity"
    const val ACTION_TEST = "com.elrara.soren.action.test"

    fun sendMsg2Service(ctx: Context, what: Int, content: Serializable) = sendMsg(ctx, ACTION_SERVICE, what, content)

    fun sendMsg2UI(ctx: Context, what: Int, content: Serializable) = sendMsg(ctx, ACTION_ACTIVITY, what, content)

    fun sendMsg2TestService(ctx: Context, what: Int, content: Serializable) = sendMsg(ctx, ACTION_TEST, what, content)

    private fun sendMsg(ctx: Context, action: String, what: Int, content: Serializable) {
        ctx.sendBroadcast(
            Intent(action).setPackage(ctx.packageName).putExtra("key", what).putExtra("content", content)
        )
    }
}
