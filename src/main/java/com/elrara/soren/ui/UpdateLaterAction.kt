/*
 * Postponing the update dismisses the dialog first and then lets the activity go on with its main
 * request.
 */
package com.elrara.soren.ui

import android.view.View
import androidx.appcompat.app.AlertDialog

// Used by UpdateDialogTask.run()

internal class UpdateLaterAction(
    private val activity: SplashActivity
) : (View, AlertDialog) -> Unit {
    override fun invoke(buttonView: View, dialog: AlertDialog) {
        dialog.dismiss()
        activity.runMainRequest()
    }
}
