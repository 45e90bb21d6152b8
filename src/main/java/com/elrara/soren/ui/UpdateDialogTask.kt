/*
 * Builds and shows the update prompt when run, unless the activity is finishing or destroyed. The
 * open button launches the update link and the later button resumes the main request.
 * updateData.optionalUpdate is passed as the dialog's final flag.
 */
package com.elrara.soren.ui

import android.util.Log
import com.elrara.soren.R
import com.elrara.soren.model.UpdateData
import com.elrara.soren.ui.dialogs.CustomDialogHelper

// Used by showUpdateDialog() in SplashActivity

internal class UpdateDialogTask(
    private val activity: SplashActivity,
    private val updateData: UpdateData
) : Runnable {
    override fun run() {
        if (!activity.isFinishing && !activity.isDestroyed) {
            try {
                val title: String = activity.getString(R.string.update_title)
                // The server message is appended directly to the localized description, with no
                // separator added.
                val desc: String = activity.getString(R.string.update_desc) + updateData.message
                val ok = activity.getString(R.string.update_button)
                val cancel = activity.getString(R.string.update_later)
                CustomDialogHelper.customDialog(
                    title,
                    desc,
                    ok,
                    cancel,
                    UpdateOpenAction(activity, updateData),
                    UpdateLaterAction(activity),
                    activity,
                    updateData.optionalUpdate
                )
            } catch (e: Exception) {
                Log.e("SplashActivity", "Error showing update dialog", e)
                // If showing the prompt throws, runMainRequest is called so startup continues
                // without the update step.
                activity.runMainRequest()
            }
        }
    }
}
