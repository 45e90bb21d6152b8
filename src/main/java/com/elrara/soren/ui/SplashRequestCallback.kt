/*
 * Handles the result of one HTTP request taken from a list of candidate URLs. A successful
 * response passes its body text to the caller's callback. A network failure, a non-success status
 * or an exception while handling the response instead calls the activity's tryRequestRecursively
 * with index plus one. The same client, list, flag and callback are passed along to that call.
 */
package com.elrara.soren.ui

import android.util.Log
import java.io.IOException
import kotlin.io.use
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Response

class SplashRequestCallback(
    private val urls: List<String>,
    private val index: Int,
    private val activity: SplashActivity,
    private val client: OkHttpClient,
    private val isInitial: Boolean,
    private val callback: (String?) -> Unit
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        Log.w("SplashActivity", "Request failed for URL ${urls[index]}: ${e.message}")
        activity.tryRequestRecursively(client, urls, index + 1, isInitial, callback)
    }

    override fun onResponse(call: Call, response: Response) {
        try {
            response.use { res ->
                if (res.isSuccessful) {
                    // The use block closes the response after the body is read, and a missing body
                    // gives the callback null. An exception thrown by the callback itself is also
                    // caught below, and it then leads to the next URL being tried.
                    callback(res.body?.string())
                } else {
                    Log.w("SplashActivity", "Request failed with status: ${res.code} for URL ${urls[index]}")
                    activity.tryRequestRecursively(client, urls, index + 1, isInitial, callback)
                }
            }
        } catch (e: Exception) {
            Log.e("SplashActivity", "Error processing response", e)
            activity.tryRequestRecursively(client, urls, index + 1, isInitial, callback)
        }
    }
}
