/*
 * Accepting the VPN permission dialog asks the activity to request the permission, and only then
 * dismisses the dialog.
 */
package com.elrara.soren.ui

import android.view.View
import androidx.appcompat.app.AlertDialog

// Used by showVpnPermissionDialog() in SplashActivity

internal class VpnPermissionOkAction(
    private val activity: SplashActivity
) : (View, AlertDialog) -> Unit {
    override fun invoke(it: View, dialog: AlertDialog) {
        activity.requestVpnPermission()
        dialog.dismiss()
    }
}
