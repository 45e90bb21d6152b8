/*
 * Dialog click handler that dismisses the dialog it receives and ignores the clicked view.
 */
package com.elrara.soren.ui.fragments

import android.view.View
import androidx.appcompat.app.AlertDialog

internal object AboutDialogDismissAction : Function2<View, AlertDialog, Unit> {
    override fun invoke(view: View, dialog: AlertDialog) = dialog.dismiss()
}
