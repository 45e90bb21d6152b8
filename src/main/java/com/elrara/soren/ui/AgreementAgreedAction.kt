/*
 * Handles acceptance of the user agreement: it stores the AGREED flag, closes the dialog, logs an
 * analytics event, and then starts ad preparation on the activity.
 */
package com.elrara.soren.ui

import android.view.View
import androidx.appcompat.app.AlertDialog
import com.elrara.soren.AngApplication
import com.elrara.soren.utils.FileManager

// Used by showAgreementDialog() in SplashActivity

internal class AgreementAgreedAction(
    private val activity: SplashActivity
) : (View, AlertDialog) -> Unit {
    override fun invoke(it: View, dialog: AlertDialog) {
        FileManager.set("AGREED", true)
        dialog.dismiss()
        AngApplication.analytics.logEvent("agreed_user_agreement", null)
        activity.prepareForAd()
    }
}
