/*
 * Cancelling the VPN permission dialog finishes the splash activity outright, and the dialog is
 * not dismissed first.
 */
package com.elrara.soren.ui

import android.view.View
import androidx.appcompat.app.AlertDialog

// Used by showVpnPermissionDialog() in SplashActivity

internal class VpnPermissionCancelAction(
    private val activity: SplashActivity
) : (View, AlertDialog) -> Unit {
    override fun invoke(it: View, dialog: AlertDialog) {
        activity.finish()
    }
}
