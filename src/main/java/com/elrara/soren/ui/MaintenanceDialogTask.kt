/*
 * Shows the maintenance notice when run, and does nothing if the activity is finishing or
 * destroyed. The dialog's first button finishes the activity. The second has an empty label and a
 * no-op action, and false is passed as the final flag.
 */
package com.elrara.soren.ui

import android.util.Log
import com.elrara.soren.R
import com.elrara.soren.ui.dialogs.CustomDialogHelper

// Used by showMaintenanceDialog() in SplashActivity

internal class MaintenanceDialogTask(
    private val activity: SplashActivity
) : Runnable {
    override fun run() {
        if (!activity.isFinishing && !activity.isDestroyed) {
            try {
                CustomDialogHelper.customDialog(
                    activity.getString(R.string.maintenance_title),
                    activity.getString(R.string.maintenance),
                    activity.getString(R.string.ok),
                    "",
                    MaintenanceOkAction(activity),
                    MaintenanceNoOpAction,
                    activity,
                    false
                )
            } catch (e: Exception) {
                // If building the dialog throws, the activity is finished anyway.
                Log.e("SplashActivity", "Error showing maintenance dialog", e)
                activity.finish()
            }
        }
    }
}
