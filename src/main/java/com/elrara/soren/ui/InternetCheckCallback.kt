/*
 * Reports connectivity as true only when the HTTP response code is 204; any other code or a
 * network failure reports false.
 */
package com.elrara.soren.ui

import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class InternetCheckCallback(private val callback: (Boolean) -> Unit) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        callback(false)
    }

    override fun onResponse(call: Call, response: Response) {
        response.use {
            if (it.code == 204) callback(true) else callback(false)
        }
    }
}
