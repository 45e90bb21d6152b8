/*
 * Adapts a boolean import result to the callback, turning false into a failure with a fixed
 * message.
 */
package com.elrara.soren.ui

import com.elrara.soren.ui.SplashActivity.AdPreparationCallback

class ImportCompletionHandler(private val callback: AdPreparationCallback) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        if (success) callback.onSuccess() else callback.onFailure("Failed to import some custom configs")
    }
}
