/*
 * Turns a boolean server-load result into a callback call, with a fixed message on failure.
 */
package com.elrara.soren.ui

import com.elrara.soren.ui.SplashActivity.AdPreparationCallback

class ServersCompletionHandler(private val callback: AdPreparationCallback) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        if (success) callback.onSuccess()
        else callback.onFailure("Failed to load servers")
    }
}
