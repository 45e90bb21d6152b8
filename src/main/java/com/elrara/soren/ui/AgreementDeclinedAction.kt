/*
 * Declining the user agreement closes the splash activity without saving anything, and the dialog
 * is not dismissed first.
 */
package com.elrara.soren.ui

import android.view.View
import androidx.appcompat.app.AlertDialog

// Used by showAgreementDialog() in SplashActivity

internal class AgreementDeclinedAction(
    private val activity: SplashActivity
) : (View, AlertDialog) -> Unit {
    override fun invoke(it: View, dialog: AlertDialog) {
        activity.finish()
    }
}
