package com.elrara.soren.ui

import android.view.View
import androidx.appcompat.app.AlertDialog

// Used by MaintenanceDialogTask.run()

internal object MaintenanceNoOpAction : (View, AlertDialog) -> Unit {
    /**
     * Stateless singleton for the second button; pressing it changes nothing.
     */
    override fun invoke(it: View, dialog: AlertDialog) {
        // Nothing to do
    }
}
