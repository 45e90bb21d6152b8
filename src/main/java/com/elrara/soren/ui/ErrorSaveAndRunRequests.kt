/*
 * Saves the error object's "e" value under the key "e", then asks the activity to run its
 * requests.
 */
package com.elrara.soren.ui

import com.elrara.soren.utils.FileManager
import org.json.JSONObject

class ErrorSaveAndRunRequests(private val error: JSONObject, private val activity: SplashActivity) {
    fun run() {
        FileManager.set("e",error.getString("e"))
        activity.runRequests()
    }
}
