/*
 * Opens updateData.appUrl through a VIEW intent and then finishes the splash activity.
 */
package com.elrara.soren.ui

import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.elrara.soren.model.UpdateData

// Used by UpdateDialogTask.run()

internal class UpdateOpenAction(
    private val activity: SplashActivity,
    private val updateData: UpdateData
) : (View, AlertDialog) -> Unit {
    override fun invoke(buttonView: View, dialog: AlertDialog) {
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(updateData.appUrl)))
        } catch (e: Exception) {
            Log.e("SplashActivity", "Error opening update URL", e)
        }
        activity.finish()
    }
}
