/*
 * Pressing OK on the maintenance dialog finishes the splash activity, and the dialog is not
 * dismissed here.
 */
package com.elrara.soren.ui

import android.view.View
import androidx.appcompat.app.AlertDialog

// Used by MaintenanceDialogTask.run()

internal class MaintenanceOkAction(
    private val activity: SplashActivity
) : (View, AlertDialog) -> Unit {
    override fun invoke(it: View, dialog: AlertDialog) {
        activity.finish()
    }
}
